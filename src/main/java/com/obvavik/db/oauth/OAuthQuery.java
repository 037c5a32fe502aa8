package com.obvavik.db.oauth;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Queries on the OAuth records.
 */
@NonNullByDefault
public final class OAuthQuery {

  private OAuthQuery() {}

  /**
   * Lists the OAuth clients whose client URI starts with a prefix, such as an origin.
   *
   * @param db     The database
   * @param prefix The start of the client URI
   * @return the clients in ascending id order
   * @throws QueryFailedException If the query fails
   */
  public static List<Client> listClientsByClientURIStartsWith(Database db, String prefix) throws QueryFailedException {
    return db.rows(Client.class).stream()
        .filter(c -> c.getClientURI() != null && c.getClientURI().startsWith(prefix)).collect(Collectors.toList());
  }

}
