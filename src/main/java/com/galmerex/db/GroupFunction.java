/*
 * Empty class; Record's count methods take it as their aggregate argument.
 */
package com.galmerex.db;

public class GroupFunction {}
