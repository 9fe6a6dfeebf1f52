/*
 * Empty class; Record's countValue and countSum return it.
 */
package com.galmerex.jdbc.entity;

public class CountValue {}
