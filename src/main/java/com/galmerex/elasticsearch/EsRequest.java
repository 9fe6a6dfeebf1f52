/*
 * Posts JSON bodies to one Elasticsearch index, appending paths to its URL, and reads the replies
 * with the ObjectMapper from EsOperator.builder(). search returns the raw response text, which the
 * static helpers then read. getHits takes hits.total.value, and json2result binds the hits.hits
 * array to a given type. table builds the data, _id, titles, caption and paging object;
 * esJsonToTableJson serializes it, and getTableJsonNode takes its data. update posts a partial
 * document.
 */
package com.galmerex.elasticsearch;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Speaks to one Elasticsearch index over HTTP, given the index's URL (such as
 * http://localhost:9200/people).
 */
public class EsRequest {
  String url;
  HttpClient client = HttpClient.newHttpClient();

  public EsRequest(String url) {
    this.url = url;
  }

  public String search(String body) {
    return post(url + "/_search", body);
  }

  /**
   * Sends the map as a partial update of the document with this _id; 1 when it was updated, else 0.
   */
  public int update(String _id, Map<String, Object> map) throws JsonProcessingException {
    ObjectMapper mapper = EsOperator.builder().getObjectMapper();
    String body = mapper.writeValueAsString(Collections.singletonMap("doc", map));
    // refresh=true makes the change visible to the next search, which the tests'
    // select-after-update relies on.
    String res = post(url + "/_update/" + _id + "?refresh=true", body);
    // Any result other than "updated" gives 0. This includes "noop" when the values are unchanged,
    // and an error body with no result for a missing _id.
    return "updated".equals(mapper.readTree(res).path("result").asText()) ? 1 : 0;
  }

  private String post(String uri, String body) {
    HttpRequest req =
        HttpRequest.newBuilder(URI.create(uri))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build();
    try {
      return client.send(req, HttpResponse.BodyHandlers.ofString()).body();
    } catch (IOException | InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  public static long getHits(String response) {
    try {
      return total(EsOperator.builder().getObjectMapper().readTree(response));
    } catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static long total(JsonNode root) {
    // path never yields null, so a reply missing any of these keys gives 0. An error for a missing
    // index is one such reply.
    return root.path("hits").path("total").path("value").asLong();
  }

  public static <R> R json2result(String response, JavaType type) throws IOException {
    ObjectMapper mapper = EsOperator.builder().getObjectMapper();
    // Only the hits.hits array is given to the reader, so type must describe that array, not the
    // whole response.
    return mapper.readerFor(type).readValue(mapper.readTree(response).path("hits").path("hits"));
  }

  /**
   * The table JSON that EsOperator.Wrapper binds; the ints are Paging's, and a totalRows of 0
   * takes the response's hit total.
   */
  public static String esJsonToTableJson(
      String response, int page, int maxRows, int rowEnd, int rowStart, int totalRows)
      throws IOException {
    ObjectMapper mapper = EsOperator.builder().getObjectMapper();
    return mapper.writeValueAsString(table(response, page, maxRows, rowEnd, rowStart, totalRows));
  }

  /**
   * The table's data array; null where the response has no hits.
   */
  public static JsonNode getTableJsonNode(
      String response, int page, int maxRows, int rowEnd, int rowStart, int totalRows)
      throws IOException {
    return table(response, page, maxRows, rowEnd, rowStart, totalRows).get("data");
  }

  private static ObjectNode table(
      String response, int page, int maxRows, int rowEnd, int rowStart, int totalRows)
      throws IOException {
    ObjectMapper mapper = EsOperator.builder().getObjectMapper();
    JsonNode root = mapper.readTree(response);
    ObjectNode table = mapper.createObjectNode();
    JsonNode hits = root.path("hits").path("hits");
    // Without a hits array, as in an error reply, only paging is written; that is why
    // getTableJsonNode returns null.
    if (hits.isArray()) {
      ArrayNode data = table.putArray("data");
      ArrayNode ids = table.putArray("_id");
      Set<String> titles = new LinkedHashSet<>();
      for (JsonNode hit : hits) {
        data.add(hit.path("_source"));
        ids.add(hit.path("_id").asText());
        // The set keeps each source field once, in first-seen order: sources {x,y} then {z,x} give
        // titles [x, y, z].
        hit.path("_source").fieldNames().forEachRemaining(titles::add);
        // This is overwritten for each hit, so caption ends as the last hit's index, and an empty
        // hits array writes none.
        table.put("caption", hit.path("_index").asText());
      }
      table.putPOJO("titles", titles);
    }
    ObjectNode paging = table.putObject("paging");
    paging.put("page", page);
    paging.put("maxRows", maxRows);
    paging.put("rowEnd", rowEnd);
    paging.put("rowStart", rowStart);
    // A caller's totalRows of 0 is replaced by hits.total.value; passing 0 for the three-person
    // index gives 3.
    paging.put("totalRows", totalRows == 0 ? total(root) : totalRows);
    return table;
  }
}
