package com.obvavik.base.label;

/**
 * The type of label.
 *
 */
public enum LabelType {

  /**
   * Label related to documents of type Comment.
   */
  COMMENT {
    @Override
    protected boolean forType(String type) {
      if ("Comment".equals(type)) return true;
      else if ("Archive".equals(type)) return true;
      else if ("File Attachment".equals(type)) return true;
      else if (type.startsWith("pdf-")) return true;
      else if (type.startsWith("archive-")) return true;
      // Default
      return false;
    }
  },

  /**
   * Label related to workflow.
   */
  WORKFLOW {
    @Override
    protected boolean forType(String type) {
      return "Workflow".equals(type);
    }
  },

  /**
   * Label related to fragments.
   */
  FRAGMENT {
    @Override
    protected boolean forType(String type) {
      if ("Documentation".equals(type)) return true;
      else if ("Documentation-Deleted".equals(type)) return true;
      else if ("Documentation-Hidden".equals(type)) return true;
      else if ("Documentation-Original".equals(type)) return true;
      else if ("Description".equals(type)) return true;
      // Default
      return false;
    }
  },

  /**
   * Label related to edit note (documentation-note fragments).
   */
  EDIT_NOTE {
    @Override
    protected boolean forType(String type) {
      return "Documentation-Note".equals(type);
    }
  },

  /**
   * Label related to version (Release, Version fragments).
   */
  VERSION {
    @Override
    protected boolean forType(String type) {
      if ("Documentation-Release".equals(type)) return true;
      if ("Documentation-Version".equals(type)) return true;
      // Default
      return false;
    }
  },

  /**
   * Label related to creation event.
   */
  CREATION {
    @Override
    protected boolean forType(String type) {
      return "File Creation".equals(type);
    }
  },

  /**
   * Label related to upload event.
   */
  UPLOAD {
    @Override
    protected boolean forType(String type) {
      if ("File Upload".equals(type)) return true;
      if ("File Notification".equals(type)) return true;
      // Default
      return false;
    }
  },

  /**
   * Label related to documents.
   */
  DOCUMENT {
    @Override
    protected boolean forType(String type) {
      return "uri-properties".equals(type);
    }
  },

  /**
   * Label related to URLs.
   */
  URL {
    @Override
    protected boolean forType(String type) {
      return "uri-properties".equals(type);
    }
  },

  /**
   * Label related to XRefs.
   */
  XREF {
    @Override
    protected boolean forType(String type) {
      // XRef and its subtypes
      return "XRef".equals(type) || type.startsWith("XRef-");
    }
  },

  /**
   * Label related to links.
   */
  LINK {
    @Override
    protected boolean forType(String type) {
      return false;
    }
  },

  /**
   * Label related to images/media.
   */
  IMAGE {
    @Override
    protected boolean forType(String type) {
      return false;
    }
  },

  /**
   * Label related to inline content. ie. The label is added to some text within a block.
   */
  CONTENT_INLINE {
    @Override
    protected boolean forType(String type) {
      return false;
    }
  },

  /**
   * Label related to block content. ie. The label is added at the beginning of a block.
   */
  CONTENT_BLOCK {
    @Override
    protected boolean forType(String type) {
      return false;
    }
  },

  /**
   * General labels. Can always be used.
   */
  GENERAL {
    @Override
    protected boolean forType(String type) {
      return true;
    }
  };

  /**
   * Check whether this label type applies to the specified fragment non-empty type.
   *
   * @param type The fragment non-empty type.
   *
   * @return <code>true</code> if this label type applies to the specified fragment non-empty type;
   *         <code>false</code> otherwise.
   */
  protected abstract boolean forType(String type);

  /**
   * @return the key used for serialisation as label type to retrieve.
   */
  public String key() {
    return name().toLowerCase().replace('_', '-');
  }

}
