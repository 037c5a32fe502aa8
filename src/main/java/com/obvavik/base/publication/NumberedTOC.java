package com.obvavik.base.publication;

import java.io.Serializable;
import java.util.Date;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationTree;

/**
 * A table of contents with additional numbering information for a publication.
 *
 */
public class NumberedTOC implements Serializable {

  /**
   * Serialization version.
   */
  private static final long serialVersionUID = 20250701L;

  /**
   * The publication tree.
   */
  private final PublicationTree _publicationTree;

  /**
   * The fragment numbering or null if none.
   */
  private final @Nullable FragmentNumbering _fragmentNumbering;

  /**
   * The default group ID.
   */
  private final long _defaultGroupId;

  /**
   * The PSML root element name of the publication, e.g. publication
   */
  private final String _publicationType;

  /**
   * Whether the publication needs updating before validation can proceed.
   */
  private final boolean _update;

  /**
   * Whether a TOC was created for this instance.
   */
  private final boolean _create;

  /**
   * The publication date based on which version of the documents has been retrieved and the publication structure.
   */
  private final Date _lastUpdated;

  /**
   * Construct a new instance of TOC with the provided publication tree
   * and fragment numbering.
   *
   * @param tree  The publication tree.
   * @param numbering The fragment numbering.
   * @param defaultGroupId The default group ID.
   * @param publicationType The publication's root element name
   * @param create Whether the toc has been created from scratch
   */
  public NumberedTOC(PublicationTree tree, @Nullable FragmentNumbering numbering,
                     long defaultGroupId, String publicationType,
                     boolean update, @SuppressWarnings("exports") Date lastUpdated, boolean create) {
    this._publicationTree = tree;
    this._fragmentNumbering = numbering;
    this._defaultGroupId = defaultGroupId;
    this._publicationType = publicationType;
    this._update = update;
    this._lastUpdated = lastUpdated;
    this._create = create;
  }

  /**
   * @return the publication tree.
   */
  public PublicationTree getPublicationTree() {
    return this._publicationTree;
  }

  /**
   * @return the fragment numbering if there is one.
   */
  @SuppressWarnings("exports")
  public @Nullable FragmentNumbering getFragmentNumbering() {
    return this._fragmentNumbering;
  }

  /**
   * @return the default group ID.
   */
  public long getDefaultGroupId() {
    return this._defaultGroupId;
  }

  /**
   * @return the publication type.
   */
  public String getPublicationType() {
    return this._publicationType;
  }

  /**
   * @return Whether the publication needs updating before validation can proceed.
   */
  public boolean updateRequired() {
    return this._update;
  }

  /**
   * @return Whether the TOC has been newly created.
   */
  public boolean newlyCreated() {
    return this._create;
  }

  /**
   * @return The publication date based on which version of the documents has been retrieved and the publication structure.
   */
  @SuppressWarnings("exports")
  public Date getLastUpdated() {
    return this._lastUpdated;
  }
}
