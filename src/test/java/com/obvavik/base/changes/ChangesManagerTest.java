package com.obvavik.base.changes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Broadcasts data changes to the registered listeners.
 */
class ChangesManagerTest {

  private static final List<String> HEARD = new ArrayList<>();

  static class Listener implements ChangesListener {

    @Override
    public void startBatch(Database db, ChangesBatch batch) {
      HEARD.add(batch.getBatchName());
    }

    @Override
    public void createGroup(Database db, ChangesBatch batch, Group group) {
      HEARD.add(group.getName());
    }

    @Override
    public void deleteFolder(Database db, ChangesBatch batch, Long id, String docid, String path, Collection<Group> groups) {
      HEARD.add("folder " + path + " " + groups.size());
    }

    @Override
    public void deleteURL(Database db, ChangesBatch batch, Long id, String docid, String path, Collection<Group> groups) {
      HEARD.add("url " + path);
    }

    @Override
    public void deleteDocument(Database db, ChangesBatch batch, Long id, String docid, String path, Collection<Group> groups) {
      HEARD.add("document " + path);
    }
  }

  @Test
  void broadcast() throws Exception {
    TestWebapp.setup();
    Database db = Database.open();
    Host local = HostRule.createHost(db, "changes-j.local", false);
    Host external = HostRule.createHost(db, "changes-j.org", true);
    Group project = Group.create(db);
    project.setName("changesj");
    project = project.insert(db);
    GroupURIRule.addGroupURIForSchemeHostPortPath(db, null, List.of(), project, List.of(), "http", "changes-j.local", 80,
        "/ps/changesj/*", false, true);
    Member member = new Member().set("username", "jane-changesj").insert(db);
    Listener listener = new Listener();
    ChangesManager.registerListener(listener);
    try {
      ChangesManager.getInstance().startBatch(db, new ChangesBatch("import"));
      GroupRule.createMemberPersonalGroup(db, member, project, null);
      for (Object[] u : new Object[][] {{local, "/a", "folder"}, {external, "/b", "text/html"}, {local, "/c.psml", "psml"}}) {
        URI uri = URI.create(db);
        uri.setHost((Host) u[0]);
        uri.setPath((String) u[1]);
        uri.setType((String) u[2]);
        ChangesManager.getInstance().deleteURI(db, null, uri, List.of(project));
      }
    } finally {
      ChangesManager.deregisterListener(listener);
    }
    ChangesManager.getInstance().createGroup(db, project);
    assertEquals(List.of("import", "member-" + member.getId() + "-home", "folder /a 1", "url /b", "document /c.psml"), HEARD);
  }

}
