/*
 * Declares an empty class with no fields or methods.
 */
package com.galtario.components;

public class Knob {
}
