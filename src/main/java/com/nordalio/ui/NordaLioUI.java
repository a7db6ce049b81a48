/*
 * Declares an empty public class in the UI package, with no members.
 */
package com.nordalio.ui;

public class NordaLioUI {
}
