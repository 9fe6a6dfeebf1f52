/*
 * Integration tests for EsOperator, run through the People subclass against an in-process search
 * node started from ElasticsearchStandIn. start reserves a free port, starts the node on it and
 * indexes Ann 31, Bob 25 and Cid 40 into "people". It then binds People to that index. All tests
 * share that node and operator, and stop closes the node. Update tests write to a separate "moves"
 * index, so the counts and sorts on people stay fixed.
 */
package com.galmerex.elasticsearch;

import static org.junit.Assert.assertEquals;

import com.galmerex.elasticsearch.example.PeopleExample.People;
import com.galmerex.elasticsearch.example.PeopleExample.Person;
import com.galmerex.elasticsearch.query.Query;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.ElasticsearchStandIn;

/** The jobs of EsOperator against the stand-in, an index of three people. */
public class EsOperatorTest {
  static ElasticsearchStandIn node;
  static String base;
  static People people;
  /**
   * An empty field set: as includes it keeps every _source field, and as excludes it drops none.
   */
  static final Set<String> ALL = Collections.emptySet();

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 makes the OS choose a free port; try-with-resources closes the socket before the node
    // binds that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      base = "http://localhost:" + socket.getLocalPort() + "/";
      node = new ElasticsearchStandIn(socket.getLocalPort());
    }
    node.start();
    // put sends refresh=true, so each document is searchable at once and the counts see all three.
    put("people", "1", "{\"name\":\"Ann\",\"age\":31}");
    put("people", "2", "{\"name\":\"Bob\",\"age\":25}");
    put("people", "3", "{\"name\":\"Cid\",\"age\":40}");
    people = new People(new EsRequest(base + "people"));
  }

  @AfterClass
  public static void stop() throws Exception {
    node.close();
  }

  static void put(String index, String id, String json) throws Exception {
    HttpRequest req =
        HttpRequest.newBuilder(URI.create(base + index + "/_doc/" + id + "?refresh=true"))
            .header("Content-Type", "application/json")
            .PUT(HttpRequest.BodyPublishers.ofString(json))
            .build();
    HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
  }

  static LinkedHashMap<String, String> sort(String field, String order) {
    LinkedHashMap<String, String> sort = new LinkedHashMap<>();
    sort.put(field, order);
    return sort;
  }

  static List<String> names(List<Person> persons) {
    // The names are sorted so that assertions do not depend on the order in which hits come back.
    return persons.stream().map(Person::getName).sorted().collect(Collectors.toList());
  }

  static Query byId(String id) {
    // An ids query that matches exactly the document with this _id.
    return new Query("ids", Map.of("values", List.of(id)));
  }

  @Test
  public void countsAllAndATerm() throws Exception {
    assertEquals(3, people.count(Query.match_all()));
    // Only Ann is 31, so the term query counts 1.
    assertEquals(1, people.count(new Query("term", Map.of("age", 31))));
  }

  @Test
  public void findAllBindsTheOperatorsType() throws Exception {
    assertEquals(List.of("Ann", "Bob", "Cid"), names(people.findAll()));
  }

  @Test
  public void findAllBindsAGivenClass() throws Exception {
    assertEquals(List.of("Ann", "Bob", "Cid"), names(people.findAll(Person.class)));
  }

  @Test
  public void selectWithJoinGivesTheTableOfAWindow() {
    // Sorted by age descending (Cid 40, Ann 31, Bob 25), from=1 and size=3 skip Cid and leave Ann
    // and Bob. With only name included, age binds as the int default 0, and the titles are just
    // name.
    EsOperator.Wrapper<Person> table =
        people.selectWithJoin(Set.of("name"), ALL, Query.match_all(), sort("age", "desc"), 1, 3);
    assertEquals(List.of("Ann", "Bob"), table.getData().stream().map(Person::getName)
        .collect(Collectors.toList()));
    assertEquals(0, table.getData().get(0).getAge());
    assertEquals(List.of("name"), table.getTitles());
    assertEquals(List.of("1", "2"), table.get_id());
    assertEquals("people", table.getCaption());
    assertEquals(3, table.getPaging().getTotalRows());
  }

  @Test
  public void selectGivesHits() {
    // Ascending age puts Bob (25, _id 2) before Ann (31, _id 1); size 2 stops before Cid, and
    // excluding age leaves it 0.
    List<EsSearchHitResult<Person>> hits =
        people.select(ALL, Set.of("age"), Query.match_all(), sort("age", "asc"), 0, 2);
    assertEquals(2, hits.size());
    assertEquals("2", hits.get(0).get_id());
    assertEquals("Bob", hits.get(0).get_source().getName());
    assertEquals(0, hits.get(0).get_source().getAge());
    assertEquals("1", hits.get(1).get_id());
  }

  @Test
  public void selectBindsAGivenClass() {
    // name.keyword matches the exact unanalyzed string, whereas a term query on name would be
    // compared with lowercase tokens.
    List<Person> found = people.select(ALL, ALL, new Query("term", Map.of("name.keyword", "Cid")),
        new LinkedHashMap<>(), 0, 10, Person.class);
    assertEquals(List.of("Cid"), names(found));
    assertEquals(40, found.get(0).getAge());
  }

  @Test
  public void aMissingIndexCountsNothingAndSelectsNothing() throws Exception {
    // No index named nobody exists, so its error reply has no hits, count reads 0 and select
    // returns an empty list.
    People nobody = new People(new EsRequest(base + "nobody"));
    assertEquals(0, nobody.count(Query.match_all()));
    assertEquals(List.of(), nobody.select(ALL, ALL, Query.match_all(), new LinkedHashMap<>(), 0,
        10, Person.class));
  }

  @Test
  public void updatesFieldsByIndexAndMissesAMissingId() throws Exception {
    put("moves", "1", "{\"name\":\"Dan\",\"age\":50}");
    People moves = new People(new EsRequest(base + "moves"));
    assertEquals(1, moves.update("1", new String[] {"name", "age"}, new Object[] {"Dee", 51}));
    Person dee = moves.select(ALL, ALL, byId("1"), new LinkedHashMap<>(), 0, 1, Person.class).get(0);
    assertEquals("Dee", dee.getName());
    assertEquals(51, dee.getAge());
    assertEquals(0, moves.update("none", new String[] {"age"}, new Object[] {1}));
  }

  @Test
  public void updatesOneField() throws Exception {
    // Distinct _ids in moves keep the two update tests off each other's document.
    put("moves", "2", "{\"name\":\"Eve\",\"age\":60}");
    People moves = new People(new EsRequest(base + "moves"));
    assertEquals(1, moves.update("2", "age", 61));
    Person eve = moves.select(ALL, ALL, byId("2"), new LinkedHashMap<>(), 0, 1, Person.class).get(0);
    assertEquals("Eve", eve.getName());
    assertEquals(61, eve.getAge());
  }

  @Test
  public void tableTitlesAreTheSourceFieldsFirstSeenFirstOnce() throws Exception {
    String res = "{\"hits\":{\"total\":{\"value\":2},\"hits\":["
        + "{\"_id\":\"a\",\"_source\":{\"x\":1,\"y\":2}},{\"_id\":\"b\",\"_source\":{\"z\":3,\"x\":4}}]}}";
    // A null request is passed because this test supplies the response text directly and sends
    // nothing.
    EsOperator.Wrapper<?> table = new People(null).toObjectWrapper(res);
    assertEquals(List.of("x", "y", "z"), table.getTitles());
  }
}
