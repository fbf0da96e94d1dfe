/*
 * Event type with no fields or methods of its own.
 */
package com.dorvovan.libpboc.fetchdata;

public class EmptyEvent {
}
