package com.obvavik.base.changes;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.Collection;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Receives notifications of changes; every method does nothing by default.
 * 
 * 
 *
 */
public interface ChangesListener {
  
  /**
   * Start a group of changes.
   * 
   * @param batch The batch
   */
  default void startBatch(Database db, ChangesBatch batch) {}

  /**
   * Complete a group of changes.
   * 
   * @param batch The batch
   */
  default void completeBatch(Database db, ChangesBatch batch) {}

  /**
   * Create Membership.
   * 
   * @param membership
   */
  default void createMembership(Database db, @Nullable ChangesBatch batch, MemberForGroup membership) {}

  /**
   * Modify Membership.
   * 
   * @param membership
   */
  default void modifyMembership(Database db, @Nullable ChangesBatch batch, MemberForGroup membership) {}

  /**
   * A membership has been deleted.
   * 
   * @param membershipid
   * @param group The group the member belongs to
   */
  default void deleteMembership(Database db, @Nullable ChangesBatch batch, Long membershipid, Group group) {}

  /**
   * Create a member
   * 
   * @param member
   */
  default void createMember(Database db, @Nullable ChangesBatch batch, Member member) {}

  /**
   * Modify a member
   * 
   * @param member
   */
  default void modifyMember(Database db, @Nullable ChangesBatch batch, Member member) {}

  /**
   * Delete a member
   * 
   * @param memberid
   * @param username
   * @param email
   */
  default void deleteMember(Database db, @Nullable ChangesBatch batch, Long memberid, String username, String email) {}

  /**
   * Create a group.
   * 
   * @param group
   */
  default void createGroup(Database db, @Nullable ChangesBatch batch, Group group) {}
  
  /**
   * Modify a group.
   * 
   * @param group
   */
  default void modifyGroup(Database db, @Nullable ChangesBatch batch, Group group) {}

  /**
   * Modify the properties of a group.
   * 
   * @param group
   */
  default void modifyGroupProperties(Database db, @Nullable ChangesBatch batch, Group group) {}

  /**
   * Rename a group.
   * 
   * @param group  The group
   * @param name The name of the group.
   */
  default void renameGroup(Database db, @Nullable ChangesBatch batch, Group group, String name) {}

  /**
   * Archive a group.
   * 
   * @param group  
   * @param name
   */
  default void archiveGroup(Database db, @Nullable ChangesBatch batch, Group group, String name) {}

  /**
   * Delete a group.
   * 
   * @param groupid
   * @param name
   */
  default void deleteGroup(Database db, @Nullable ChangesBatch batch, Long groupid, String name) {}

  /**
   * Create a project.
   * 
   * @param project
   */
  default void createProject(Database db, @Nullable ChangesBatch batch, Group project) {}

  /**
   * Modify a project.
   * 
   * @param project
   */
  default void modifyProject(Database db, @Nullable ChangesBatch batch, Group project) {}

  /**
   * Rename a project.
   * 
   * @param project  Internally a project is a group so we use the group here.
   * @param name The name of the project.
   */
  default void renameProject(Database db, @Nullable ChangesBatch batch, Group project, String name) {}

  /**
   * Archive a project.
   * 
   * @param project  
   * @param name
   */
  default void archiveProject(Database db, @Nullable ChangesBatch batch, Group project, String name) {}

  /**
   * Delete a project.
   * 
   * @param projectid
   * @param name
   */
  default void deleteProject(Database db, @Nullable ChangesBatch batch, Long projectid, String name) {}

  /**
   * Create a version
   * 
   * @param version
   */
  default void createVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) {}

  /**
   * Archive a version
   * 
   * @param version 
   * @param groups 
   */
  default void archiveVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) {}

  /**
   * Create a workflow
   * 
   * @param workflow
   */
  default void createWorkflow(Database db, @Nullable ChangesBatch batch, XLink workflow, Collection<Group> groups) {}

  /**
   * Delete a workflow
   * 
   * @param rootxlinkid
   */
  default void deleteWorkflow(Database db, @Nullable ChangesBatch batch, Long rootxlinkid, Collection<Group> groups) {}
  
  /**
   * Modify task
   * 
   * @param task
   */
  default void taskUpdated(Database db, @Nullable ChangesBatch batch, XLink task, Collection<Group> groups) {}

  /**
   * Modify task
   * 
   * @param rootxlinkid
   */
  default void taskUpdated(Database db, @Nullable ChangesBatch batch, Long rootxlinkid, Collection<Group> groups) {}

  /**
   * Create a comment
   * 
   * @param comment
   */
  default void createComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {}

  /**
   * Modify a comment
   * 
   * @param comment
   */
  default void modifyComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {}

  /**
   * Archive a comment
   * 
   * @param comment
   */
  default void archiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {}

  /**
   * Reinstate a comment
   * 
   * @param comment
   */
  default void unarchiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {}

  /**
   * Delete a comment
   * 
   * @param commentid
   */
  default void deleteComment(Database db, @Nullable ChangesBatch batch, Long commentid, Collection<Group> groups) {}

  /**
   * Create a uri
   * 
   * @param uri
   */
  default void createURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) { }
  
  /**
   * Modify a uri
   * 
   * @param uri
   */
  default void modifyURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) { }
  
  /**
   * Archive a uri
   * 
   * @param uri
   */
  default void archiveURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) { }
  
  /**
   * Delete a document
   * 
   * @param uriid
   * @param docid
   * @param path
   */
  default void deleteDocument(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {}

  /**
   * Delete a url
   * 
   * @param uriid
   * @param docid
   * @param path
   */
  default void deleteURL(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {}
  
  /**
   * Delete a folder
   * 
   * @param uriid
   * @param docid could be null
   * @param path
   */
  default void deleteFolder(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {}

  /**
   * Create a publication
   * 
   * @param pub
   */
  default void createPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added) {}

  /**
   * Modify a publication
   * 
   * @param pub
   */
  default void modifyPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added, Collection<URI> modified, Collection<URI> removed, Collection<Long> deletedUriids) {}

  /**
   * Delete a publication
   * 
   * @param pub
   */
  default void deletePublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> removed) {}

  /**
   * Create a groupfolder
   * 
   * @param groupfolder
   */
  default void createGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI groupfolder, Collection<Group> groups) {}

  /**
   * Modify a groupfolder
   * 
   * @param groupfolder
   */
  default void modifyGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI groupfolder, Collection<Group> groups) {}
  
  /**
   * Delete a groupfolder
   * 
   * @param guriid
   * @param path
   */
  default void deleteGroupfolder(Database db, @Nullable ChangesBatch batch, Long guriid, String path, Collection<Group> groups) {}
  
}
