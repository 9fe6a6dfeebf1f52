/*
 * Empty class with no members; Record.getSql declares it as its result.
 */
package com.galmerex.db;

public class SqlPocket {}
