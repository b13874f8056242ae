/*
 * Has no fields, so an instance carries meaning only through its type.
 */
package com.dalvorio.baseapplication.event;

public class JiFenEvent {

}
