package com.dalvorio.components;

/**
 * The main screen's component manager and its component part (ActivityMain.componentManager and
 * componentPart); the main screen keeps the fields and calls no member of them.
 */
public class ComponentManager {

    public static class Component {
    }
}
