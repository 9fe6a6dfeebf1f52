/*
 * Generic interface for reading and changing records by field name, typed to the row class T. It
 * covers single and bulk finds, a single field's value or its values as a list (plain, String or
 * Long), counts and sums through a GroupFunction, an increment, and three update overloads keyed
 * by _id or by field. Every method except countList declares DbException.
 */
package com.galmerex.db;

import com.galmerex.DbException;
import com.galmerex.jdbc.entity.CountObject;
import com.galmerex.jdbc.entity.CountValue;

import java.util.List;

public interface Record<T> {
  T find() throws DbException;

  boolean delete() throws DbException;

  List<Object> getVector(String field) throws DbException;

  List<T> findAll() throws DbException;

  Object get(String field) throws DbException;

  CountValue countValue(String field, GroupFunction fun) throws DbException;

  <K> CountObject<K> countObject(String field, GroupFunction fun, Class<K> objectType)
      throws DbException;

  <K> List<CountObject<K>> countList(
      String returnField, String[] groupByFields, String having, GroupFunction fun, Class<K> objectType);

  CountValue countSum(String field) throws DbException;

  SqlPocket getSql() throws DbException;

  List<String> getStringVector(String field) throws DbException;

  List<Long> getLongVector(String field) throws DbException;

  int inc(String field) throws DbException;

  int update(String _id, String[] fields, Object[] values) throws DbException;

  int update(String _id, String field, Object value) throws DbException;

  int update(String field, Object value) throws DbException;
}
