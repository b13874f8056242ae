package com.dalvorio.wwtools.tools.permission;

/**
 * 授权结果
 */
public enum Permissions {

    /** 表示权限已经被授权 */
    GRANTED,
    /** 表示权限被拒绝 */
    DENIED,
    /** 表示授权不存在 */
    NOT_FOUND
}
