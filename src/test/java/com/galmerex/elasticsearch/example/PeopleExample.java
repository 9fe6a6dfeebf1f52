/*
 * Shows a caller's EsOperator. Person is the bean each _source binds to through its getters and
 * setters, and People fixes the operator's type to Person through getType. main takes the index
 * URL as args[0]. It counts, lists everyone, selects the first ten by ascending age and builds a
 * two-row table of names. It then raises the first hit's age by one and reads that document back
 * by _id, printing each result as JSON.
 */
package com.galmerex.elasticsearch.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galmerex.elasticsearch.EsOperator;
import com.galmerex.elasticsearch.EsRequest;
import com.galmerex.elasticsearch.EsSearchHitResult;
import com.galmerex.elasticsearch.query.Query;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The README's example: a caller's operator over an index of people, given the index's URL.
 */
public class PeopleExample {
  public static class Person {
    String name;
    int age;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public int getAge() {
      return age;
    }

    public void setAge(int age) {
      this.age = age;
    }
  }

  public static class People extends EsOperator<Person, Object> {
    public People(EsRequest request) {
      super(request);
    }

    @Override
    protected Class<Person> getType() {
      return Person.class;
    }
  }

  public static void main(String[] args) throws Exception {
    People people = new People(new EsRequest(args[0]));
    LinkedHashMap<String, String> byAge = new LinkedHashMap<>();
    byAge.put("age", "asc");
    Set<String> all = Collections.emptySet();
    print("count", people.count(Query.match_all()));
    print("findAll", people.findAll());
    List<EsSearchHitResult<Person>> hits =
        people.select(all, all, Query.match_all(), byAge, 0, 10);
    print("select", hits);
    print("selectWithJoin",
        people.selectWithJoin(Set.of("name"), all, Query.match_all(), byAge, 0, 2));
    // This needs at least one hit; an empty index makes get(0) throw.
    String id = hits.get(0).get_id();
    people.update(id, "age", hits.get(0).get_source().getAge() + 1);
    Query byId = new Query("ids", Map.of("values", List.of(id)));
    print("after update", people.select(all, all, byId, byAge, 0, 1, Person.class));
  }

  static void print(String what, Object value) throws Exception {
    System.out.println(what + ": " + new ObjectMapper().writeValueAsString(value));
  }
}
