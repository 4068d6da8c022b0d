/*
 * Declares a public class with no fields, constructors or methods of its own.
 */
package com.zennora.ezplug.network.types;

public class HomeUDP {

}
