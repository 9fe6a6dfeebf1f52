/*
 * Empty generic class; Record's countObject and countList return it.
 */
package com.galmerex.jdbc.entity;

public class CountObject<K> {}
