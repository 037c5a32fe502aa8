/*
 * Renders stored model objects through UniversalPrinter as XML, JSON and CSV and checks fragments
 * of the combined output. Class setup opens the database and creates the host, group and member
 * that all tests share, while each test builds its own records and passes check() a job that calls
 * the write methods. check() runs the job once per output type, replaces double quotes with single
 * ones and joins the three outputs. It then looks for each expected part starting where the
 * previous one was found, so the parts must be listed in output order: XML first, then JSON, then
 * CSV.
 */
package com.obvavik.base.serial;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.XLink;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.PersistentToken;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Renders stored objects, a folder tree and printable objects in XML, JSON and CSV.
 */
class UniversalPrinterTest {

  /**
   * Base time for xlink dates; xlink() places each xlink the given number of seconds after it.
   */
  private static final Date DATE = new Date(1704164645000L);

  /**
   * Shared by every test and opened once in setup.
   */
  private static Database db;
  private static Host host;
  private static Group group;
  private static Member jane;

  @BeforeAll
  static void setup() throws Exception {
    TestWebapp.setup();
    db = Database.open();
    host = HostRule.createHost(db, "serial-j.local", false);
    group = group("serialj", "pmrtoe");
    jane = new Member().set("firstName", "Jane").set("surname", "Doe").set("username", "jane-serialj")
        .set("email", "jane@serialj.org").set("submitPref", "vp").insert(db);
  }

  /**
   * Creates and inserts a group with the given name and flag letters.
   */
  private static Group group(String name, String flags) throws Exception {
    Group g = Group.create(db);
    g.setName(name);
    g.setFlags(flags);
    return g.insert(db);
  }

  /**
   * Builds an accepted xlink holding one content item and inserts it, with its date offset from
   * DATE by the given seconds.
   */
  private static XLink xlink(String role, String title, Member author, String type, String data, long seconds) throws Exception {
    XLink xl = XLink.create(db);
    xl.setContentRole(role);
    xl.setContentTitle(title);
    xl.setDate(new Date(DATE.getTime() + seconds * 1000));
    xl.setAccepted(true);
    xl.setMember(author);
    Content content = Content.create(db);
    content.setType(type);
    content.setData(data);
    xl.addContents(content.insert(db));
    return xl.insert(db);
  }

  /** Checks that the job prints the parts in order in XML, JSON and CSV (with these columns), each quote as '. */
  private static void check(String object, List<String> columns, Consumer<UniversalPrinter> job, String... parts) {
    // All three outputs go into one buffer so that the parts can be found across formats in order.
    StringBuilder all = new StringBuilder();
    for (OutputType type : new OutputType[] {OutputType.XML, OutputType.JSON, OutputType.CSV}) {
      StringWriter out = new StringWriter();
      // The printer is closed before out is read, so anything written on close is included.
      try (UniversalPrinter printer = UniversalPrinter.newWriter(out, type)) {
        // Every printer gets the CSV object name and columns, whatever its output type.
        printer.setCSVOutput(object, columns);
        job.accept(printer);
      }
      // Double quotes become apostrophes so that the expected parts need no escaping.
      all.append(out.toString().replace('"', '\'')).append('\n');
    }
    int from = 0;
    for (String part : parts) {
      // Each search starts at the previous match, so parts listed out of order fail.
      from = all.indexOf(part, from);
      assertTrue(from >= 0, part + " not in\n" + all);
    }
  }

  @Test
  void collaboration() throws Exception {
    XLink root = xlink("Comment", "Why?", jane, "application/xhtml+xml", "<p>Why <b>so</b>?</p>", 0);
    // Properties are split on |, and the output shows only the label urgent and the property ref,
    // without the empty label.
    root.setProperties("label=urgent|label=|ref=R1");
    // This reply has no member, so its author name comes from setAuthorName; its modifiedby
    // element shows "Deleted member".
    XLink reply = xlink("Comment", "Re", null, "text/plain", "Because <so>", 60);
    reply.setAuthorName("Guest");
    reply.setStatus("Closed");
    reply.setModifiedDate(DATE);
    root.addReplies(reply);
    // The reply's plain text is escaped as &lt;so&gt; in XML and left raw in JSON, and the CSV
    // comments cell joins both titles.
    check("task", List.of("title", "status", "comments.comment.title"),
        p -> p.writeDiscussion(new Discussion(root), "task", null, List.of(group), true, false, true, null),
        "<task id='" + root.getId() + "' title='Why?' replycount='1' lastcommentid='" + reply.getId(), "status='Closed'><comment",
        "properties='ref=R1|'><title>Why?</title><labels>urgent</labels><author", "email='jane@serialj.org' status='set-password'>",
        "<property name='ref' value='R1'/></properties><content type='application/xhtml+xml'><p>Why <b>so</b>?</p></content></comment>",
        "<author><fullname>Guest</fullname></author><modifiedby", "<fullname>Deleted member</fullname></modifiedby><content type='text/plain'>"
        + "Because &lt;so&gt;</content></comment></task>", "'value':'Because <so>'}],'groups':[]}]}",
        "Why?,Closed,'Why?,Re'");
  }

  @Test
  void workflowsAndVersions() throws Exception {
    XLink open = xlink("Workflow", "Doc", jane, "text/plain", "", 0);
    XLink again = xlink("Workflow", "Doc", jane, "text/plain", "", 60);
    XLink done = xlink("Workflow", "Doc", jane, "text/plain", "", 120);
    open.setStatus("Open");
    again.setStatus("Open");
    done.setStatus("Done");
    // again and done reply to open, and the workflow element written for the three carries open's
    // id.
    again.addReplyTos(open);
    done.addReplyTos(open);
    XLink version = xlink("Documentation-Version", "1.0", jane, "text/plain", "First", 0);
    version.setProperties("label=final");
    // The content is a single non-ASCII character, yet the output reports length 2, so length
    // counts UTF-8 bytes.
    XLink data = xlink("Member-Data", "Prefs", jane, "text/plain", "é", 0);
    data.setType("public-prefs");
    check("workflow", List.of("status", "statuschanged"), p -> {
      p.writeWorkflow(List.of(open, again, done), false, true, null, again.getId());
      p.writeVersion(version);
      p.writeMemberData(data);
    }, "<workflow id='" + open.getId() + "' status='Open' statuschanged='2024-01-02T03:04:05Z'/><version", "name='1.0'",
        "<fullname>Jane Doe</fullname></author><description>First</description><labels>final</labels></version><memberdata",
        "length='2' public='true'",
        "Open,2024-01-02T03:04:05Z");
  }

  @Test
  void documentsHostsAndFolders() throws Exception {
    GroupURI guri = GroupURIRule.addGroupURIForSchemeHostPortPath(db, null, List.of(), group, List.of(), "http", "serial-j.local", 80,
        "/ps/serialj/*", false, true);
    // The path is stored URL-encoded; the XML shows it decoded in decodedpath and displaytitle,
    // and the psml-report- value appears as documenttype='report'.
    URI doc = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(db, null, "http", "serial-j.local", 80,
        "/ps/serialj/My%20doc.psml", "psml-report-", "About doc", null, "application/vnd.obvavik.psml+xml", new String[] {"a", "b"}, true,
        List.of(guri));
    URI folder = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(db, null, "http", "serial-j.local", 80,
        "/ps/serialj", null, null, "Serial", "folder", null, true, List.of(guri));
    // The alias is attached to the shared host and is listed inside that host's aliases element.
    HostAlias alias = new HostAlias().set("name", "sj.local");
    alias.setHost(host);
    alias.insert(db);
    UserDetails user = new UserDetailsManager().get(db, jane.getId(), false);
    // doc gives a CSV row whose labels sit in one quoted cell, and the folder gives a row with an
    // empty labels cell.
    check("uri", List.of("path", "labels"), p -> {
      p.writeURI(doc);
      p.writeURI(folder, true, db);
      p.writeHost(host);
      p.writeGroupFolder(guri, true, db);
      p.writeURISharingDetails(folder.getId(), user, db);
    }, "decodedpath='/ps/serialj/My doc.psml' external='false'", "documenttype='report'", "<displaytitle>My doc.psml</displaytitle>"
        + "<description>About doc</description><labels>a,b</labels></uri>", "sharing='private' mediatype='folder'", "<host",
        "virtual='false'><aliases><alias id='" + alias.getId() + "' name='sj.local'/></aliases>", "path='/ps/serialj/*' external='false'"
        + " public='false' sharing='private'/><sharing status='private'><share owner='true'", "'labels':['a','b']}",
        "/ps/serialj/My%20doc.psml,'a,b'\r\n/ps/serialj,\r\n");
  }

  @Test
  void groupsAndMembers() throws Exception {
    Group sub = group("serialj-sub", "");
    // The link is printed with role='contributor' for role flag c and with notification='inherit',
    // since no notification is set on it.
    GroupForGroup gfg = new GroupForGroup().set("roleFlags", "c").set("listed", true);
    gfg.setGroup(group);
    gfg.setMemberGroup(sub);
    gfg.insert(db);
    MemberGroupDetails details = MemberGroupDetails.create(db);
    // Field 1 is configured as member-visible and field 2 as manager-only, so a MEMBER viewer sees
    // only the phone value.
    details.setField(1, "0412");
    details.setField(2, "hidden");
    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setMember(jane);
    mfg.setListed(true);
    mfg.setNotification("weekly");
    mfg.setMemberGroupDetails(details.insert(db));
    group.addMembersForGroup(mfg);
    mfg.insert(db);
    // Writes the field configuration into the documents folder for MemberDetailsConfig.parse to
    // read.
    File file = new File(TestWebapp.documents(), "details.xml");
    Files.writeString(file.toPath(), "<member-details><field position='1' name='phone' title='Phone' editable='true' visibility='member'/>"
        + "<field position='2' name='secret' visibility='manager'/></member-details>");
    MemberDetailsConfig config = MemberDetailsConfig.parse(file);
    // The CSV column details.phone picks the configured field by its name.
    check("membership", List.of("notification", "member.username", "details.phone"), p -> {
      p.writeMembership(new Membership(mfg), config, MemberDetailsConfig.Visibility.MEMBER, db);
      p.writeSubgroup(gfg);
      p.writeGroup(group, true, true, false, true);
    }, "email-listed='true' notification='weekly'", "role='reviewer'", "<member id='" + jane.getId(), "</member><group id='" + group.getId(),
        "<details><field position='1' name='phone' editable='true' title='Phone'>0412</field></details></membership>"
        + "<subgroup id='" + gfg.getId() + "' listed='true' role='contributor' notification='inherit'><group id='" + sub.getId(),
        "</subgroup><group", "access='public' common='true' editurls='false' commenting='contributor' moderation='reviewer'"
        + " registration='moderated' defaultrole='contributor'", "'title':'Phone','value':'0412'}]}", "weekly,jane-serialj,0412");
  }

  @Test
  void clientsTokensWebhooksAuthenticators() throws Exception {
    // The access token max age of 60 is printed as given, and refresh-token-max-age is printed
    // although it is not set here.
    Client client = new Client().set("identifier", "cid-serialj").set("name", "App").set("requiresConsent", true).set("confidential", false)
        .set("grantType", "authorization_code").set("accessTokenMaxAge", 60L).insert(db);
    // The remember_me token prints its purpose as scope and the string agent as data.
    PersistentToken token = PersistentToken.issuePSToken(db, jane, PersistentToken.Purpose.remember_me, "agent", null);
    Webhook hook = new Webhook().set("url", "https://hooks.local/x").set("server", false).set("insecureSSL", true).set("object", "group")
        .set("format", "json").set("status", "active").set("events", "comment.created").insert(db);
    Authenticator auth = new Authenticator().set("memberId", jane.getId()).set("type", "totp").set("verified", true).set("name", "Phone");
    // The parameter string digits=6 prints as an attribute of a parameters element.
    auth.setParameters("digits=6");
    auth.insert(db);
    check("client", List.of("name", "access-token-max-age"), p -> {
      p.writeClient(client);
      p.writePersistenToken(token, false);
      p.writeWebhook(hook);
      p.writeAuthenticator(auth);
    }, "identifier='cid-serialj' requires-consent='true' confidential='false' name='App' grant-type='authorization_code'",
        "access-token-max-age='60' refresh-token-max-age='2592000'/><persistent-token", "scope='remember_me' lifetime='86400'",
        "data='agent'><member", "url='https://hooks.local/x' server='false' object='group' format='json' insecuressl='true'",
        "type='totp'", "verified='true'><parameters digits='6'/></authenticator>", "App,60");
  }

  @Test
  void folderTree() throws Exception {
    File docs = TestWebapp.documents();
    File none = new File(TestWebapp.setup(), "none.xml");
    new File(docs, "serialj/sub").mkdirs();
    Files.writeString(new File(docs, "serialj/sub/a.txt").toPath(), "Hello");
    // .hidden is not listed: the expected XML closes serialj right after sub.
    Files.writeString(new File(docs, "serialj/.hidden").toPath(), "x");
    check("file", List.of("name", "path", "type"), p -> {
      // Depth 2 reaches a.txt two levels below serialj, and the callback adds extra as the name
      // length: 7 for serialj, 3 for sub and 5 for a.txt.
      p.writeFile(new File(docs, "serialj"), docs, 2, true, (out, f, path) -> out.field("extra", f.getName().length()));
      // A file that does not exist is still written, with status='not-found' and an empty type
      // cell in the CSV.
      p.writeFile(none, 0, false);
    }, "<file name='serialj' path='/serialj' type='folder' extra='7'><file name='sub' path='/serialj/sub' type='folder' extra='3'><file name="
        + "'a.txt' path='/serialj/sub/a.txt' type='file' mediatype='text/plain' length='5'", "text='true' extra='5'>Hello</file></file></file>"
        + "<file name='none.xml' path='/none.xml' status='not-found' mediatype='application/xml' text='true'/>", "'content':'Hello'",
        "serialj,/serialj,folder\r\nnone.xml,/none.xml,\r\n");
  }

}
