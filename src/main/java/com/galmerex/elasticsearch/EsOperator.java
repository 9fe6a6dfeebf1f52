/*
 * Reads and updates Elasticsearch documents behind the generic Record interface, with subclasses
 * fixing the document class T through getType(). Each read builds a request body with
 * EsQueryBuilder, sends it through the shared EsRequest, and turns the raw response into either a
 * Wrapper<T>, a list of EsSearchHitResult<T>, or a list of any caller-chosen class. The Jackson
 * settings for that conversion come from JsonWapper. Updates go by document _id as a
 * field-to-value map. The remaining Record operations throw NotImplementedException.
 */
package com.galmerex.elasticsearch;

import com.galmerex.DbException;
import com.galmerex.db.GroupFunction;
import com.galmerex.db.Record;
import com.galmerex.db.SqlPocket;
import com.galmerex.elasticsearch.query.Query;
import com.galmerex.jdbc.entity.CountObject;
import com.galmerex.jdbc.entity.CountValue;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;

/**
 * @param <T> type of target class
 */
@SuppressWarnings("unused")
public abstract class EsOperator<T, V> implements Record<T> {
  /**
   * Set once by the constructor; every search, count and update in this class goes through this
   * one request object.
   */
  EsRequest request;

  public EsOperator(EsRequest request) {
    this.request = request;
  }

  @Override
  public T find() throws DbException {
    throw new NotImplementedException();
  }

  @Override
  public boolean delete() throws DbException {
    throw new NotImplementedException();
  }

  /**
   * The count body comes from EsQueryBuilder.buildCount, and EsRequest.getHits takes the total out
   * of the response, so no documents are deserialized.
   */
  public long count(Query query) throws DbException {
    String res = request.search(EsQueryBuilder.buildCount(query));
    return EsRequest.getHits(res);
  }

  public int count() throws DbException {
    throw new NotImplementedException();
  }

  /**
   * Each call returns a fresh JsonWapper, so no ObjectMapper is shared between calls or threads
   * through this method.
   */
  public static JsonWapper builder() {
    return new JsonWapper();
  }

  static class JsonWapper {
    private ObjectMapper objectMapper;

    public ObjectMapper getObjectMapper() {
      // The mapper is built on the first call and reused by later calls on the same wrapper. It
      // writes every property, including nulls and empty beans, and skips JSON keys with no
      // matching field instead of failing.
      if (objectMapper == null) {
        objectMapper = new ObjectMapper();
        objectMapper
            .setSerializationInclusion(JsonInclude.Include.ALWAYS)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
      }
      return objectMapper;
    }

    /**
     * Builds a generic type from raw classes; for example (List.class, String.class) gives
     * List<String>.
     */
    private JavaType getCollectionType(
        Class<?> collectionClass, Class<?>... elementClasses) {
      return getObjectMapper()
          .getTypeFactory()
          .constructParametricType(collectionClass, elementClasses);
    }
  }

  /**
   * Plain bean that Jackson fills from the paging part of table-shaped JSON; it holds no logic
   * linking page, row range and totals.
   */
  public static class Paging {
    int page;
    int maxRows;
    int rowEnd;
    int rowStart;
    int totalRows;

    public int getPage() {
      return page;
    }

    public void setPage(int page) {
      this.page = page;
    }

    public int getMaxRows() {
      return maxRows;
    }

    public void setMaxRows(int maxRows) {
      this.maxRows = maxRows;
    }

    public int getRowEnd() {
      return rowEnd;
    }

    public void setRowEnd(int rowEnd) {
      this.rowEnd = rowEnd;
    }

    public int getRowStart() {
      return rowStart;
    }

    public void setRowStart(int rowStart) {
      this.rowStart = rowStart;
    }

    public int getTotalRows() {
      return totalRows;
    }

    public void setTotalRows(int totalRows) {
      this.totalRows = totalRows;
    }
  }

  /**
   * Deserialization target for table-shaped JSON. The rows go in data, and the _id list is bound
   * through get_id/set_id so the JSON key "_id" maps without annotations.
   */
  public static class Wrapper<T> {
    List<T> data;
    Paging paging;
    String caption;
    List<String> titles;
    List<String> _id;

    public List<T> getData() {
      return data;
    }

    public void setData(List<T> data) {
      this.data = data;
    }

    public Paging getPaging() {
      return paging;
    }

    public void setPaging(Paging paging) {
      this.paging = paging;
    }

    public String getCaption() {
      return caption;
    }

    public void setCaption(String caption) {
      this.caption = caption;
    }

    public List<String> getTitles() {
      return titles;
    }

    public void setTitles(List<String> titles) {
      this.titles = titles;
    }

    public List<String> get_id() {
      return _id;
    }

    public void set_id(List<String> _id) {
      this._id = _id;
    }
  }

  /**
   * Reshapes the raw response with esJsonToTableJson, passing five zero arguments, then reads it
   * as Wrapper<T>. IOException is rethrown unchecked, so callers declare only what the interface
   * requires.
   */
  public Wrapper<T> toObjectWrapper(String jsonString) {
    try {
      String json = EsRequest.esJsonToTableJson(jsonString, 0, 0, 0, 0, 0);
      JsonWapper wapper = EsOperator.builder();
      // The type is built from getType() because Wrapper.class alone loses T to erasure, and
      // Jackson would then fill data with maps rather than T objects.
      JavaType type =
          wapper
              .getObjectMapper()
              .getTypeFactory()
              .constructParametricType(Wrapper.class, getType());
      return wapper.getObjectMapper().readValue(json, type);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds the nested type List<EsSearchHitResult<T>> in two steps, inner first, and leaves the
   * parsing of the raw response to EsRequest.json2result.
   */
  public List<EsSearchHitResult<T>> toEsResultWrapper(String jsonString) {
    try {
      JsonWapper wrapper = EsOperator.builder();
      JavaType inner =
          wrapper
              .getObjectMapper()
              .getTypeFactory()
              .constructParametricType(EsSearchHitResult.class, getType());
      JavaType type =
          wrapper
              .getObjectMapper()
              .getTypeFactory()
              .constructParametricType(List.class, inner);
      return EsRequest.json2result(jsonString, type);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Subclasses return the runtime class of T; every conversion to T in this class depends on it.
   */
  protected abstract Class<T> getType();

  /**
   * K is independent of T, so callers can project the same response onto any class.
   */
  public <K> List<K> toObjectList(String jsonString, Class<K> clz) {
    try {
      JsonNode node = EsRequest.getTableJsonNode(jsonString, 0, 0, 0, 0, 0);
      // When the response has no table node, the result is an empty immutable list rather than an
      // exception.
      if (node == null) {
        return Collections.emptyList();
      }
      return EsOperator.builder().getObjectMapper().readerForListOf(clz).readValue(node);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public List<Object> getVector(String field) throws DbException {
    throw new NotImplementedException();
  }

  @Override
  public List<T> findAll() throws DbException {
    // Runs match_all from offset 0 with size 10 and no field filters or sort, so at most ten
    // documents come back. Only the data list of the wrapper is returned.
    int from = 0;
    int size = 10;
    LinkedHashMap<String, String> sort = new LinkedHashMap<>();
    String res =
        request.search(
            EsQueryBuilder.build(
                Query.match_all(), from, size, Collections.emptySet(), Collections.emptySet(), sort));
    Wrapper<T> w = toObjectWrapper(res);
    return w.data;
  }

  /**
   * Sends the same fixed ten-document match_all query, but reads the rows as clz instead of T.
   */
  public <K> List<K> findAll(Class<K> clz) throws DbException {
    int from = 0;
    int size = 10;
    LinkedHashMap<String, String> sort = new LinkedHashMap<>();
    String res =
        request.search(
            EsQueryBuilder.build(
                Query.match_all(), from, size, Collections.emptySet(), Collections.emptySet(), sort));
    return toObjectList(res, clz);
  }

  @Override
  public Object get(String field) throws DbException {
    throw new NotImplementedException();
  }

  @Override
  public CountValue countValue(String field, GroupFunction fun) throws DbException {
    throw new NotImplementedException();
  }

  @Override
  public <K> CountObject<K> countObject(String field, GroupFunction fun, Class<K> objectType)
      throws DbException {
    throw new NotImplementedException();
  }

  @Override
  public <K> List<CountObject<K>> countList(
      String returnField, String[] groupByFields, String having, GroupFunction fun, Class<K> objectType) {
    throw new NotImplementedException();
  }

  @Override
  public CountValue countSum(String field) throws DbException {
    throw new NotImplementedException();
  }

  @Override
  public SqlPocket getSql() throws DbException {
    throw new NotImplementedException();
  }

  public boolean exists() throws DbException {
    throw new NotImplementedException();
  }

  @Override
  public List<String> getStringVector(String field) throws DbException {
    throw new NotImplementedException();
  }

  @Override
  public List<Long> getLongVector(String field) throws DbException {
    throw new NotImplementedException();
  }

  @Override
  public int inc(String field) throws DbException {
    throw new NotImplementedException();
  }

  public int update(String[] fields, Object[] values) throws DbException {
    throw new NotImplementedException();
  }

  @Override
  public int update(String _id, String[] fields, Object[] values) throws DbException {
    // The loop runs over fields, so values must be at least as long as fields or an
    // ArrayIndexOutOfBoundsException is thrown. Extra values are ignored, and for a repeated field
    // name the last value wins.
    HashMap<String, Object> map = Maps.newHashMap();
    for (int i = 0; i < fields.length; i++) {
      map.put(fields[i], values[i]);
    }
    // Returns whatever count request.update reports. A JsonProcessingException is printed, then
    // rethrown as a DbException that carries only its message.
    try {
      return request.update(_id, map);
    } catch (JsonProcessingException e) {
      e.printStackTrace();
      throw new DbException(e.getMessage());
    }
  }

  @Override
  public int update(String _id, String field, Object value) throws DbException {
    // Single-field form of the id-based update, with the same map-based request and error
    // handling.
    HashMap<String, Object> map = Maps.newHashMap();
    map.put(field, value);
    try {
      return request.update(_id, map);
    } catch (JsonProcessingException e) {
      e.printStackTrace();
      throw new DbException(e.getMessage());
    }
  }

  @Override
  public int update(String field, Object value) throws DbException {
    throw new NotImplementedException();
  }

  public Wrapper<T> selectWithJoin(
	      Set<String> resultFields, Set<String> exludeFields, Query query, LinkedHashMap<String, String> sort, int begin, int end) {
	    // The window is half-open: begin 20 and end 30 give from 20 with size 10. If end equals
	    // begin, the size is 0.
	    int size = end - begin;
	    String res = request.search(EsQueryBuilder.build(query, begin, size, resultFields, exludeFields, sort));
	    return toObjectWrapper(res);
  }

  /**
   * Uses the same window arithmetic as selectWithJoin, but keeps per-hit results instead of the
   * table-shaped wrapper.
   */
  public List<EsSearchHitResult<T>> select(
      Set<String> resultFields, Set<String> exludeFields, Query query, LinkedHashMap<String, String> sort, int begin, int end) {
    int size = end - begin;
    String res = request.search(EsQueryBuilder.build(query, begin, size, resultFields, exludeFields, sort));
    return toEsResultWrapper(res);
  }

  /**
   * Same query and window as the other select methods, with the rows read through toObjectList as
   * clz.
   */
  public <K> List<K> select(Set<String> resultFields, Set<String> exludeFields, Query query,
		  LinkedHashMap<String, String> sort, int begin, int end, Class<K> clz) {
	    int size = end - begin;
	    String res = request.search(EsQueryBuilder.build(query, begin, size, resultFields, exludeFields, sort));
	    return toObjectList(res, clz);
  }

  public int deleteByQuery(Query query) {
    throw new NotImplementedException();
  }
}
