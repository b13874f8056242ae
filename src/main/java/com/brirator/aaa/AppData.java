package com.brirator.aaa;

/**
 * The main screen's app data holder (ActivityMain.appData); the main screen keeps the field and calls no
 * member of it.
 */
public class AppData {
}
