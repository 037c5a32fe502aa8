package com.obvavik.base.url;

import com.obvavik.base.FoundationException;
import com.obvavik.db.Database;
import com.obvavik.db.model.URI;

/**
 * An interface to create a URL.
 */
public interface URLCreator {

  URI create(String fileName, Database db, boolean overwrite) throws FoundationException;

}
