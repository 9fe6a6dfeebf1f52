package com.galmerex.elasticsearch.query;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.Map;

/**
 * One clause of the Elasticsearch query DSL, sent as {name: body}.
 */
public class Query {
  private final Map<String, Object> clause;

  public Query(String name, Object body) {
    this.clause = Collections.singletonMap(name, body);
  }

  public static Query match_all() {
    return new Query("match_all", Collections.emptyMap());
  }

  @JsonValue
  Map<String, Object> clause() {
    return clause;
  }
}
