/*
 * Records how a URI is shared (per-group permissions, a public flag and a count of groups not
 * listed) and prints it as a "sharing" object. Instances come only from Builder: set the flag, the
 * hidden count and the groups in any order, then call build(). The constructor copies the
 * builder's list into its own, so groups added after build() do not reach a built instance.
 */
package com.obvavik.base.rule;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.db.model.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores how a URI is shared across groups.
 *
 */
public class URISharing implements UniversallyPrintable {

  /**
   * The groups the URI is shared in.
   */
  private final List<GroupShare> shares = new ArrayList<>();

  /**
   * Is the URI shared to all
   */
  private final boolean isPublic;

  /**
   * How many more groups hidden
   */
  private final int hiddenGroups;

  private URISharing(boolean isPublic, List<GroupShare> shares, int hidden) {
    this.shares.addAll(shares);
    this.isPublic = isPublic;
    this.hiddenGroups = hidden;
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("sharing");
    // The status is "shared" if more than one group is listed, any groups are hidden, or the URI
    // is public. For example, one listed group with zero hidden and not public prints "private".
    out.field("status", this.shares.size() > 1 || this.hiddenGroups > 0 || this.isPublic ? "shared" : "private");
    if (this.hiddenGroups > 0) out.field("hidden", this.hiddenGroups);
    if (this.isPublic) out.field("public", true);
    out.startCollection("share", OutputPrinter.CollectionOption.JSON_ONLY);
    UniversalPrinter printer = new UniversalPrinter(out);
    for (GroupShare share : this.shares) {
      out.startObject("share");
      if (share.owner) out.field("owner", true);
      out.field("editable", share.editable);
      out.field("addcomments", share.canComment);
      // The finally block closes each share object even if writeGroup throws, so every startObject
      // still gets its endObject.
      try {
        printer.writeGroup(share.group);
      } finally {
        out.endObject();
      }
    }
    out.endCollection();
    out.endObject();
  }

  /**
   * The constructor is private, so share entries are created only through Builder.addGroup.
   */
  public static class GroupShare {
    private final Group group;
    private final boolean owner;
    private final boolean editable;
    private final boolean canComment;

    private GroupShare(Group group, boolean owner, boolean editable, boolean comment) {
      this.group = group;
      this.owner = owner;
      this.editable = editable;
      this.canComment = comment;
    }
  }

  /**
   * Builder for this class.
   *
   */
  public static class Builder {

    /**
     * Is the URI shared to all
     */
    private boolean isPublic = false;

    /**
     * How many more groups hidden
     */
    private int hiddenGroups = 0;

    /**
     * The groups the URI is shared in.
     */
    private final List<GroupShare> shares = new ArrayList<>();

    public Builder isPublic(boolean p){
      this.isPublic = p;
      return this;
    }

    public Builder hiddenGroups(int nb){
      this.hiddenGroups = nb;
      return this;
    }

    /**
     * Unlike the other setters this returns void and cannot be chained. Adding the same group
     * twice keeps two entries.
     */
    public void addGroup(Group group, boolean owner, boolean editable, boolean comment) {
      this.shares.add(new GroupShare(group, owner, editable, comment));
    }

    /**
     * @return the built instance
     */
    public URISharing build() {
      return new URISharing(this.isPublic, this.shares, this.hiddenGroups);
    }

  }

}
