package com.obvavik.base.changes;

import com.obvavik.base.rule.URIRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Changes manager forwards every change to the registered listeners.
 * 
 * 
 * 
 */
public final class ChangesManager {

  /**
   * The shared instance.
   */
  private static final ChangesManager SINGLETON = new ChangesManager();
  
  /**
   * The list of listeners.
   */
  private static final Collection<ChangesListener> LISTENERS = new ArrayList<>();

  /**
   * Get the singleton.
   * 
   * @return The singleton
   */
  public static ChangesManager getInstance() {
    return SINGLETON;
  }
  
  /**
   * Add a listener.
   * 
   * @param listener The listener to add.
   */
  public static void registerListener(ChangesListener listener) {
    LISTENERS.add(listener);
  }
  
  /**
   * Remove a listener.
   * 
   * @param listener The listener to remove.
   */
  public static void deregisterListener(ChangesListener listener) {
    LISTENERS.remove(listener);
  }

  /**
   * Start a batch of changes.
   * 
   * @param batch The data batch.
   */
  public void startBatch(Database db, ChangesBatch batch) {
    for (ChangesListener l : LISTENERS) {
      l.startBatch(db, batch);
    }
  }
  
  /**
   * Complete a batch of changes.
   * 
   * This method is responsible for informing the listeners that the batch is complete.
   * 
   * @param batch The data batch.
   */
  public void completeBatch(Database db, ChangesBatch batch) {
    for (ChangesListener l : LISTENERS) {
      l.completeBatch(db, batch);
    }
  }

  /**
   * Create a membership.
   * 
   * @param membership
   */
  public void createMembership(Database db, @Nullable ChangesBatch batch, MemberForGroup membership) {
    for (ChangesListener l : LISTENERS) {
      l.createMembership(db, batch, membership);
    }
  }

  public void createMembership(Database db, MemberForGroup membership) {
    createMembership(db, null, membership);
  }

  /**
   * Modify membership.
   * 
   * @param membership
   */
  public void modifyMembership(Database db, @Nullable ChangesBatch batch, MemberForGroup membership) {
    for (ChangesListener l : LISTENERS) {
      l.modifyMembership(db, batch, membership);
    }
  }

  public void modifyMembership(Database db, MemberForGroup membership) {
    modifyMembership(db, null, membership);
  }

  /**
   * Delete a membership.
   * 
   * @param membershipId
   * @param group        The group the membership relates to
   */
  public void deleteMembership(Database db, @Nullable ChangesBatch batch, Long membershipId, Group group) {
    for (ChangesListener l : LISTENERS) {
      l.deleteMembership(db, batch, membershipId, group);
    }
  }

  public void deleteMembership(Database db, Long membershipId, Group group) {
    deleteMembership(db, null, membershipId, group);
  }

  /**
   * Create a member
   * 
   * @param member
   */
  public void createMember(Database db, @Nullable ChangesBatch batch, Member member) {
    for (ChangesListener l : LISTENERS) {
      l.createMember(db, batch, member);
    }
  }

  public void createMember(Database db, Member member) {
    createMember(db, null, member);
  }

  /**
   * Modify a member
   * 
   * @param member
   */
  public void modifyMember(Database db, @Nullable ChangesBatch batch, Member member) {
    for (ChangesListener l : LISTENERS) {
      l.modifyMember(db, batch, member);
    }
  }

  public void modifyMember(Database db, Member member) {
    modifyMember(db, null, member);
  }

  /**
   * Delete a member
   * 
   * @param memberId
   * @param username
   * @param email
   */
  public void deleteMember(Database db, @Nullable ChangesBatch batch, Long memberId, String username, String email) {
    for (ChangesListener l : LISTENERS) {
      l.deleteMember(db, batch, memberId, username, email);
    }
  }

  public void deleteMember(Database db, Long memberId, String username, String email) {
    deleteMember(db, null, memberId, username, email);
  }

  /**
   * Delete a group.
   * 
   * @param groupId The group id of the group
   * @param name    The name of the group
   */
  public void deleteGroup(Database db, @Nullable ChangesBatch batch, Long groupId, String name) {
    for (ChangesListener l : LISTENERS) {
      l.deleteGroup(db, batch, groupId, name);
    }
  }

  public void deleteGroup(Database db, Long groupId, String name) {
    deleteGroup(db, null, groupId, name);
  }

  /**
   * Rename a group.
   * 
   * @param batch 
   * @param group
   * @param name
   */
  public void renameGroup(Database db, @Nullable ChangesBatch batch, Group group, String name) {
    for (ChangesListener l : LISTENERS) {
      l.renameGroup(db, batch, group, name);
    }
  }

  public void renameGroup(Database db, Group group, String name) {
    renameGroup(db, null, group, name);
  }

  /**
   * Archive a group.
   * 
   * @param group The group
   * @param name  The name of the group
   */
  public void archiveGroup(Database db, @Nullable ChangesBatch batch, Group group, String name) {
    for (ChangesListener l : LISTENERS) {
      l.archiveGroup(db, batch, group, name);
    }
  }

  public void archiveGroup(Database db, Group group, String name) {
    archiveGroup(db, null, group, name);
  }
  
  /**
   * Create a group.
   * 
   * @param group The group to create
   */
  public void createGroup(Database db, @Nullable ChangesBatch batch, Group group) {
    for (ChangesListener l : LISTENERS) {
      l.createGroup(db, batch, group);
    }
  }

  public void createGroup(Database db, Group group) {
    createGroup(db, null, group);
  }
  
  /**
   * Modify a group.
   * 
   * @param group The group to modify.
   */
  public void modifyGroup(Database db, @Nullable ChangesBatch batch, Group group) {
    for (ChangesListener l : LISTENERS) {
      l.modifyGroup(db, batch, group);
    }
  }

  public void modifyGroup(Database db, Group group) {
    modifyGroup(db, null, group);
  }
  
  /**
   * Modify group properties.
   * 
   * @param group The group to modify
   */
  public void modifyGroupProperties(Database db, @Nullable ChangesBatch batch, Group group) {
    for (ChangesListener l : LISTENERS) {
      l.modifyGroupProperties(db, batch, group);
    }

  }

  public void modifyGroupProperties(Database db, Group group) {
    modifyGroupProperties(db, null, group);
  }
  
  /**
   * Create a project.
   * 
   * @param batch 
   * @param project The project to create
   */
  public void createProject(Database db, @Nullable ChangesBatch batch, Group project) {
    for (ChangesListener l : LISTENERS) {
      l.createProject(db, batch, project);
    }
  }

  public void createProject(Database db, Group project) {
    createProject(db, null, project);
  }

  /**
   * Rename a project.
   * 
   * @param batch 
   * @param project
   * @param name
   */
  public void renameProject(Database db, @Nullable ChangesBatch batch, Group project, String name) {
    for (ChangesListener l : LISTENERS) {
      l.renameProject(db, batch, project, name);
    }
  }

  public void renameProject(Database db, Group project, String name) {
    renameProject(db, null, project, name);
  }
  
  /**
   * Archive a project.
   * 
   * @param project The group
   * @param name    The name of the group
   */
  public void archiveProject(Database db, @Nullable ChangesBatch batch, Group project, String name) {
    for (ChangesListener l : LISTENERS) {
      l.archiveProject(db, batch, project, name);
    }
  }

  public void archiveProject(Database db, Group project, String name) {
    archiveProject(db, null, project, name);
  }
  
  /**
   * Delete a project.
   * 
   * @param projectId The group id of the group
   * @param name      The name of the group
   */
  public void deleteProject(Database db, @Nullable ChangesBatch batch, Long projectId, String name) {
    for (ChangesListener l : LISTENERS) {
      l.deleteProject(db, batch, projectId, name);
    }
  }

  public void deleteProject(Database db, Long projectId, String name) {
    deleteProject(db, null, projectId, name);
  }

  /**
   * Modify a project.
   * 
   * @param project
   */
  public void modifyProject(Database db, @Nullable ChangesBatch batch, Group project) {
    for (ChangesListener l : LISTENERS) {
      l.modifyProject(db, batch, project);
    }
  }
  
  public void modifyProject(Database db, Group project) {
    modifyProject(db, null, project);
  }
  
  
  /**
   * Create a version
   * 
   * @param uri
   * @param version
   * @param groups 
   */
  public void createVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) {
    for (ChangesListener l : LISTENERS) {
      l.createVersion(db, batch, uri, version, groups);
    }
  }
  
  public void createVersion(Database db, URI uri, XLink version, Collection<Group> groups) {
    createVersion(db, null, uri, version, groups);
  }
  
  /**
   * Archive a version
   * 
   * @param uri 
   * @param version 
   * @param groups 
   */
  public void archiveVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) {
    for (ChangesListener l : LISTENERS) {
      l.archiveVersion(db, batch, uri, version, groups);
    }
  }
  
  public void archiveVersion(Database db, URI uri, XLink version, Collection<Group> groups) {
    archiveVersion(db, null, uri, version, groups);
  }
  
  /**
   * Create a workflow
   * 
   * @param workflow
   * @param groups 
   */
  public void createWorkflow(Database db, @Nullable ChangesBatch batch, XLink workflow, Collection<Group> groups) {
    for (ChangesListener l : LISTENERS) {
      l.createWorkflow(db, batch, workflow, groups);
    }
  }
  
  public void createWorkflow(Database db, XLink workflow, Collection<Group> groups) {
    createWorkflow(db, null, workflow, groups);
  }
  
  /**
   * Delete a workflow
   * 
   * @param contentId
   * @param groups 
   */
  public void deleteWorkflow(Database db, @Nullable ChangesBatch batch, Long contentId, Collection<Group> groups) {
    for (ChangesListener l : LISTENERS) {
      l.deleteWorkflow(db, batch, contentId, groups);
    }
  }

  public void deleteWorkflow(Database db, Long contentId, Collection<Group> groups) {
    deleteWorkflow(db, null, contentId, groups);
  }

  /**
   * Modify task
   * 
   * @param task
   * @param groups 
   */
  public void taskUpdated(Database db, @Nullable ChangesBatch batch, XLink task, Collection<Group> groups) {
    for (ChangesListener l : LISTENERS) {
      l.taskUpdated(db, batch, task, groups);
    }
  }
  
  /**
   * Modify task
   * 
   * @param rootXlinkId
   * @param groups 
   */
  public void taskUpdated(Database db, @Nullable ChangesBatch batch, Long rootXlinkId, Collection<Group> groups) {
    for (ChangesListener l : LISTENERS) {
      l.taskUpdated(db, batch, rootXlinkId, groups);
    }
  }

  /**
   * Create a comment
   * 
   * @param comment
   * @param groups 
   */
  public void createComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    for (ChangesListener l : LISTENERS) {
      l.createComment(db, batch, comment, groups);
    }
  }

  public void createComment(Database db, XLink comment, Collection<Group> groups) {
    createComment(db, null, comment, groups);
  }

  /**
   * Archive a comment
   * 
   * @param comment
   * @param groups 
   */
  public void archiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    for (ChangesListener l : LISTENERS) {
      l.archiveComment(db, batch, comment, groups);
    }
  }

  public void archiveComment(Database db, XLink comment, Collection<Group> groups) {
    archiveComment(db, null, comment, groups);
  }

  /**
   * Reinstate a comment
   * 
   * @param comment
   * @param groups 
   */
  public void unarchiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    for (ChangesListener l : LISTENERS) {
      l.unarchiveComment(db, batch, comment, groups);
    }
  }

  public void unarchiveComment(Database db, XLink comment, Collection<Group> groups) {
    unarchiveComment(db, null, comment, groups);
  }

  /**
   * delete a comment
   * 
   * @param commentId
   * @param groups 
   */
  public void deleteComment(Database db,@Nullable ChangesBatch batch, Long commentId, Collection<Group> groups) {
    for (ChangesListener l : LISTENERS) {
      l.deleteComment(db, batch, commentId, groups);
    }
  }

  public void deleteComment(Database db, Long commentId, Collection<Group> groups) {
    deleteComment(db, null, commentId, groups);
  }

  /**
   * Modify a comment
   * 
   * @param comment
   * @param groups 
   */
  public void modifyComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    for (ChangesListener l : LISTENERS) {
      l.modifyComment(db, batch, comment, groups);
    }
  }

  public void modifyComment(Database db, XLink comment, Collection<Group> groups) {
    modifyComment(db, null, comment, groups);
  }

  /**
   * Create a uri 
   * 
   * @param uri 
   * @param groups 
   */
  public void createURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    for (ChangesListener l : LISTENERS) {
      l.createURI(db, batch, uri, groups);
    }
  }

  public void createURI(Database db, URI uri, Collection<Group> groups) {
    createURI(db, null, uri, groups);
  }
   
  /**
   * Archive a uri 
   * 
   * @param uri 
   * @param groups 
   */
  public void archiveURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    for (ChangesListener l : LISTENERS) {
      l.archiveURI(db, batch, uri, groups);
    }
  }

  public void archiveURI(Database db, URI uri, Collection<Group> groups) {
    archiveURI(db, null, uri, groups);
  }
 
  /**
   * Modify a uri 
   * 
   * @param uri 
   * @param groups 
   */
  public void modifyURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    for (ChangesListener l : LISTENERS) {
      l.modifyURI(db, batch, uri, groups);
    }
  }

  public void modifyURI(Database db, URI uri, Collection<Group> groups) {
    modifyURI(db, null, uri, groups);
  }

  public void modifyURI(Database db, @Nullable ChangesBatch batch, URI uri, Group group) {
    modifyURI(db, batch, uri, Collections.singleton(group));
  }

  /**
   * Modify a uri, notifying all the groups the uri belongs to.
   */
  public void modifyURI(Database db, @Nullable ChangesBatch batch, URI uri) throws QueryFailedException {
    modifyURI(db, batch, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
  }

  /**
   * It will be a folder, a document or a url ... 
   * 
   * @param uri 
   * @param groups 
   */
  public void deleteURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    if (URIRule.isFolder(uri)) {
      deleteFolder(db, batch, uri.getId(), uri.getDocID(), uri.getPath(), groups);
    } else if (URIs.isExternal(uri)) {
      deleteURL(db, batch, uri.getId(), uri.getDocID(), uri.getPath(), groups);
    } else {
      deleteDocument(db, batch, uri.getId(), uri.getDocID(), uri.getPath(), groups);
    }
  }


  /**
   * Delete a document.
   * 
   * @param uriid
   * @param docid 
   * @param path 
   * @param groups 
   */
  public void deleteDocument(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    for (ChangesListener l : LISTENERS) {
      l.deleteDocument(db, batch, uriid, docid, path, groups);
    }
  }

  public void deleteDocument(Database db, Long uriid, String docid, String path, Collection<Group> groups) {
    deleteDocument(db, null, uriid, docid, path, groups);
  }
  /**
   * Delete a folder.
   * 
   * @param uriid
   * @param docid 
   * @param path 
   * @param groups 
   */
  public void deleteFolder(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    for (ChangesListener l : LISTENERS) {
      l.deleteFolder(db, batch, uriid, docid, path, groups);
    }
  }

  public void deleteFolder(Database db, Long uriid, String docid, String path, Collection<Group> groups) {
    deleteFolder(db, null, uriid, docid, path, groups);
  }
  
  /**
   * Delete a URL.
   * 
   * @param uriid
   * @param docid could be null
   * @param path 
   * @param groups 
   */
  public void deleteURL(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    for (ChangesListener l : LISTENERS) {
      l.deleteURL(db, batch, uriid, docid, path, groups);
    }
  }

  public void deleteURL(Database db, Long uriid, String docid, String path, Collection<Group> groups) {
    deleteURL(db, null, uriid, docid, path, groups);
  }
  
  /**
   * Create a publication
   * 
   * @param pub 
   * @param added 
   */
  public void createPublication(Database db, ChangesBatch batch, Publication pub, Collection<URI> added) {
    for (ChangesListener l : LISTENERS) {
      l.createPublication(db, batch, pub, added);
    }
  }
  
  /**
   * Modify a publication
   * 
   * @param pub 
   * @param added the newly added uris 
   * @param modified 
   * @param removed 
   * @param deletedUriids 
   */
  public void modifyPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added, Collection<URI> modified, Collection<URI> removed, Collection<Long> deletedUriids) {
    for (ChangesListener l : LISTENERS) {
      l.modifyPublication(db, batch, pub, added, modified, removed, deletedUriids);
    }
  }

  /**
   * Delete a publication. 
   * 
   * @param pub 
   * @param removed 
   */
  public void deletePublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> removed) {
    for (ChangesListener l : LISTENERS) {
      l.deletePublication(db, batch, pub, removed);
    }
  }
  
  /**
   * Create a groupfolder.
   * 
   * @param groupFolder
   * @param groups 
   */
  public void createGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI groupFolder, Collection<Group> groups) {
    for (ChangesListener l : LISTENERS) {
      l.createGroupfolder(db, batch, groupFolder, groups);
    }
  }

  public void createGroupfolder(Database db, GroupURI groupFolder, Group group) {
    createGroupfolder(db, null, groupFolder, Collections.singleton(group));
  }

  public void createGroupfolder(Database db, GroupURI groupFolder, Collection<Group> groups) {
    createGroupfolder(db, null, groupFolder, groups);
  }

  /**
   * Modify a groupfolder.
   * 
   * @param groupFolder
   * @param groups 
   */
  public void modifyGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI groupFolder, Collection<Group> groups) {
    for (ChangesListener l : LISTENERS) {
      l.modifyGroupfolder(db, batch, groupFolder, groups);
    }
  }

  public void modifyGroupfolder(Database db, GroupURI groupFolder, Collection<Group> groups) {
    modifyGroupfolder(db, null, groupFolder, groups);
  }

  /**
   * Delete a groupfolder.
   * 
   * @param guriid
   * @param path 
   * @param groups 
   */
  public void deleteGroupfolder(Database db, @Nullable ChangesBatch batch, Long guriid, String path, Collection<Group> groups) {
    for (ChangesListener l : LISTENERS) {
      l.deleteGroupfolder(db, batch, guriid, path, groups);
    }
  }

  public void deleteGroupfolder(Database db, Long guriid, String path, Collection<Group> groups) {
    deleteGroupfolder(db, null, guriid, path, groups);
  }

}
