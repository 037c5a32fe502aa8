package com.obvavik.base.security;

import com.obvavik.base.cache.SafeCacheWrapper;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import net.sf.ehcache.Element;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CORS {

  private static final Logger LOGGER = LoggerFactory.getLogger(CORS.class);

  private static final SafeCacheWrapper<Origin, Boolean> CACHE_ORIGINS = SafeCacheWrapper.getInstance("client-origins");

  private CORS() {
    // Private constructor
  }

  /**
   * Check that the specified Origin header value is acceptable.
   *
   * <p>You should only trust the value of the Origin header if it matches any of the registered
   * Client URI in the database. If the header does not match one of the registered Client URIs,
   * you should ignore the header value and not send a response with any CORS header
   * (i.e. Access-Control-Allow-Origin).
   *
   * <p>This method uses a cache to store the valid Origin headers. When checking if an Origin
   * header is acceptable, it will first check if there is a valid element in the cache. If not, it
   * will look up the database, and store the result in the cache.
   *
   * <p>You should use the following methods to update the the cache:</p>
   * <ul>
   *   <li>{@link #addOrigin(String)} when creating a new Client</li>
   *   <li>{@link #removeOrigin(String)} when deleting a Client to prevent requests being processed
   *   after it was removed.</li>
   * </ul>
   *
   * @param header   The value of the Origin header included in the request.
   * @param db       The database to query if the header value is not cached.
   *
   * @return True if the Origin header is from a registered client,
   *         False if the header value should be ignored.
   *
   * @throws DatabaseException Should any error occur while running the query.
   */
  public static boolean isAcceptableOrigin(String header, Database db) throws DatabaseException {
    boolean isAcceptable = false;
    Origin origin = toOrigin(header);
    if (origin != Origin.INVALID) {
      Element element = CACHE_ORIGINS.getElement(origin);
      if (element != null && !element.isExpired()) {
        isAcceptable = (boolean) element.getObjectValue();
      } else {
        isAcceptable = lookupOrigin(origin, db);
        cache(origin, isAcceptable);
      }
    }
    LOGGER.debug("Checking CORS Origin `{}` => {}", origin, isAcceptable);
    return isAcceptable;
  }

  /**
   * Lookup the client in the database
   */
  private static synchronized boolean lookupOrigin(Origin origin, Database db) throws QueryFailedException {
    if (origin == Origin.INVALID) return false;
    LOGGER.debug("Looking up client origin `{}` in database", origin);
    List<Client> clients = OAuthQuery.listClientsByClientURIStartsWith(db, origin.toString());
    for (Client client : clients) {
      if (origin.equals(toOrigin(client.getClientURI()))) return true;
    }
    return false;
  }

  /**
   * Add a client URI to the cache.
   *
   * <p>You should call this method when registering a client.
   *
   * @param clientURI The client URI
   */
  public static void addOrigin(String clientURI) {
    cache(toOrigin(clientURI), true);
  }

  /**
   * Remove a client URI from the cache.
   *
   * <p>You should call this method when removing a client manually.
   *
   * @param clientURI The client URI
   */
  public static void removeOrigin(String clientURI) {
    Origin origin = toOrigin(clientURI);
    if (origin != Origin.INVALID) {
      CACHE_ORIGINS.remove(origin);
    }
  }

  /**
   * Keep the result stored in the cache.
   *
   * <p>Valid origins are kept eternally in the cache as they should not expire (unless explicitly
   * removed from the cache). Invalid origins are cached for 60 seconds if not used, up to 24
   * hours.
   *
   * @param origin     The origin being processed
   * @param acceptable Whether the Origin header was present and associated with a valid client.
   */
  private static void cache(Origin origin, boolean acceptable) {
    if (origin != Origin.INVALID) {
      Element element = new Element(origin, Boolean.valueOf(acceptable));
      if (acceptable) {
        element.setEternal(true);
      } else {
        element.setTimeToIdle(60);
        element.setTimeToLive(60 * 60 * 24);
      }
      CACHE_ORIGINS.putElement(element);
    }
  }

  /**
   * Parse the string into an Origin object.
   *
   * @param clientURI The client URI
   *
   * @return The origin associated with this client
   */
  private static Origin toOrigin(@Nullable String clientURI) {
    if (clientURI == null || !clientURI.startsWith("http")) return Origin.INVALID;
    try {
      URI uri = new URI(clientURI);
      return Origin.origin("https".equals(uri.getScheme()), uri.getHost(), uri.getPort());
    } catch (URISyntaxException ex) {
      return Origin.INVALID;
    }
  }

  /**
   * Represents an origin.
   *
   * <p>This is mostly used to handle ports that are implicitly associated with the protocol.
   */
  private static class Origin implements Serializable {

    private static final Origin INVALID = new Origin("//invalid");

    /**
     * The origin as a string.
     */
    private final String url;

    /**
     * Create a new immutable origin.
     * @param origin the origin
     */
    private Origin(String origin) {
      this.url = origin;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Origin origin = (Origin) o;
      return this.url.equals(origin.url);
    }

    @Override
    public int hashCode() {
      return this.url.hashCode();
    }

    @Override
    public String toString() {
      return url;
    }

    /**
     * Create an origin from each component of the URL, omitting the default port.
     */
    private static Origin origin(boolean secure, String host, int port) {
      boolean hasDefaultPort = port == -1 || (secure && port == 443) || (!secure && port == 80);
      if (hasDefaultPort) {
        return new Origin((secure ? "https://" : "http://") + host);
      } else {
        return new Origin((secure ? "https://" : "http://") + host + ":" + port);
      }
    }

  }

}
