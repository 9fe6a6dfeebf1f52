/*
 * Builds Elasticsearch _search bodies as JSON strings, serialized by the ObjectMapper from
 * EsOperator.builder(). A JsonProcessingException becomes an UncheckedIOException. build adds
 * paging, a _source include and exclude filter, and sorts; buildCount asks only for the hit total.
 */
package com.galmerex.elasticsearch;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.galmerex.elasticsearch.query.Query;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes the _search bodies that EsOperator sends.
 */
public class EsQueryBuilder {
  public static String build(
      Query query, int from, int size, Set<String> includes, Set<String> excludes,
      LinkedHashMap<String, String> sort) {
    Map<String, Object> source = new LinkedHashMap<>();
    source.put("includes", includes);
    source.put("excludes", excludes);
    List<Map<String, String>> sorts = new ArrayList<>();
    // Each sort entry becomes its own one-key object, in insertion order: {age: desc} gives
    // [{"age":"desc"}], so earlier entries sort first.
    sort.forEach((field, order) -> sorts.add(Collections.singletonMap(field, order)));
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("query", query);
    body.put("from", from);
    body.put("size", size);
    body.put("_source", source);
    body.put("sort", sorts);
    return toJson(body);
  }

  public static String buildCount(Query query) {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("query", query);
    // Size 0 returns no documents, and track_total_hits makes hits.total exact rather than a lower
    // bound.
    body.put("size", 0);
    body.put("track_total_hits", true);
    return toJson(body);
  }

  private static String toJson(Map<String, Object> body) {
    try {
      return EsOperator.builder().getObjectMapper().writeValueAsString(body);
    } catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }
}
