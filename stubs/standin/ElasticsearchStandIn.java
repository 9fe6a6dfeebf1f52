// Stand-in for the Elasticsearch server, which these machines lack: an embedded OpenSearch node,
// a real search engine from Maven Central, serving HTTP on a given port (9200 by default) with a
// temporary data path. The tests start it in-process; `main` serves until the process is stopped.
package standin;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.opensearch.common.settings.Settings;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.transport.Netty4Plugin;

public class ElasticsearchStandIn extends Node {
  public ElasticsearchStandIn(int port) throws Exception {
    super(
        InternalSettingsPreparer.prepareEnvironment(
            Settings.builder()
                .put("path.home", Files.createTempDirectory("es-stand-in").toString())
                .put("discovery.type", "single-node")
                .put("http.port", port)
                .build(),
            Collections.emptyMap(),
            null,
            () -> "stand-in"),
        List.of(Netty4Plugin.class),
        true);
  }

  public static void main(String[] args) throws Exception {
    new ElasticsearchStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9200).start();
    Thread.currentThread().join();
  }
}
