/*
 * Tests the member-detail forms of groups. A setup step writes form files into the owner
 * directory's template folder: an XML form with shared fields, an unclosed XML file, and two
 * properties files in the older format. The tests fill details from a request and from value
 * lists, share one details record between groups using the same form, and read each configuration.
 * They also check the failures for missing, unparsable or non-numeric files. Both tests depend on
 * the files being written once before all of them run.
 */
package com.obvavik.base.rule;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.base.FoundationException;
import com.obvavik.base.TestWebapp;
import com.obvavik.base.rule.MemberDetailsConfig.Visibility;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The custom member-detail fields of groups: their configuration and the details members give.
 */
class MemberGroupDetailsRuleTest {

  /**
   * Opened once in setup and used by both tests.
   */
  private static Database db;

  @BeforeAll
  static void setup() throws Exception {
    db = TestRules.db();
    // club.xml defines positions 1, 2, 3 and 16, so position 4 stays undefined. Field 2 is visible
    // only to managers and not editable, while field 3 gives "yes" for editable, which the
    // configuration test shows is not read as editable.
    write("member/club.xml", "<member-details shared='true'>"
        + "<field position='1' name='phone' title='Phone' type='tel' editable='true' visibility='group'/>"
        + "<field position='2' visibility='manager'/>"
        + "<field position='3' name='bad name' editable='yes' visibility='member'/><field position='16'/></member-details>");
    write("member/broken.xml", "<member-details>");
    // The older form keeps only the first two of four values, as savesMemberDetails shows.
    write("layout/Page/group-member-groupdetails-legacy.properties", "listed=1\nwritable=1\nreadonly=1\nhidden=1");
    // "x" is not a number, so loading the "nan" form fails.
    write("layout/Page/group-member-groupdetails-nan.properties", "listed=x");
  }

  private static void write(String path, String content) throws IOException {
    // The path sits under the "mgd" owner directory that group() sets, so groups made here find
    // these files by form name.
    File file = new File(TestWebapp.setup(), "WEB-INF/config/template/mgd/" + path);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), content);
  }

  /**
   * A null form leaves the group without a details form, and updates for it then return null.
   */
  private static Group group(String name, @Nullable String form) throws Exception {
    Group g = TestRules.group(name, null);
    g.setOwner("ACME");
    g.setOwnerDirectory("mgd");
    g.setDetailsForm(form);
    return g;
  }

  @Test
  void savesMemberDetails() throws Exception {
    Member m = TestRules.member("mgd-ann");
    Group g = group("mgd", "club.xml");
    Transaction tr = new Transaction(db);
    MockHttpServletRequest req = new MockHttpServletRequest();
    req.setParameter("field1", "555");
    req.setParameter("field2", "secret");
    // Parameters are read as field1, field2 and so on, but field 2 stays null because the form
    // does not mark it editable.
    MemberGroupDetails details = MemberGroupDetailsRule.updateDetails(db, tr, req, m, g, null, false);
    assertEquals(Arrays.asList("555", null), Arrays.asList(details.getField(1), details.getField(2)));
    MemberForGroupRule.register(db, tr, m, g, "Immediate", true, details, false);
    // shared details: another group of the same owner and form gets the same, forced updates fill every field defined
    Group other = group("mgd-other", "club.xml");
    // club.xml is shared, so another group with the same owner and form gets the same details
    // object. The forced update writes field 2 as well, while field 4 stays null because position
    // 4 is not defined.
    assertSame(details, MemberGroupDetailsRule.updateDetails(db, m, List.of("556", "vip", "x", "y"), other, null, true));
    assertEquals(Arrays.asList("556", "vip", "x", null), Arrays.asList(details.getField(1), details.getField(2),
        details.getField(3), details.getField(4)));
    // own details per membership with the older configuration
    Group legacy = group("mgd-legacy", "legacy");
    MemberForGroup mfg = MemberForGroupRule.register(db, tr, m, legacy, "Immediate", true, null, false);
    // With the older form the details belong to the membership: "a" and "b" are kept, and "c" and
    // "d" are dropped.
    MemberGroupDetails own = MemberGroupDetailsRule.updateDetails(db, m, List.of("a", "b", "c", "d"), legacy, mfg, false);
    assertEquals(Arrays.asList("a", "b", null, null), Arrays.asList(own.getField(1), own.getField(2), own.getField(3),
        own.getField(4)));
    assertNull(MemberGroupDetailsRule.updateDetails(db, m, List.of("a"), group("mgd-none", null), null, true));
    // The form types are listed by the base names of the XML files; the properties files are not
    // included.
    assertEquals(Set.of("club", "broken"), MemberGroupDetailsRule.listDetailsTypes(g));
    tr.commit();
  }

  @Test
  void readsDetailsConfigurations() throws Exception {
    MemberDetailsConfig club = MemberGroupDetailsRule.getMemberDetailsConfig(group("mgc", "club.xml"));
    assertEquals(List.of(true, true, false), List.of(club.isShared(), club.isDefined(3), club.isDefined(4)));
    assertEquals(List.of(true, false, false), List.of(club.isEditable(1), club.isEditable(2), club.isEditable(3)));
    // A null visibility gives false even for the field visible to the group.
    assertEquals(List.of(true, false, true, true, false), List.of(club.isVisibleTo(1, Visibility.GROUP),
        club.isVisibleTo(2, Visibility.MEMBER), club.isVisibleTo(2, Visibility.MANAGER), club.isVisibleTo(3, Visibility.MANAGER),
        club.isVisibleTo(1, null)));
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    club.toXML(xml);
    // The written attributes come in the order position, name, editable, visibility, then title
    // and type.
    assertTrue(xml.toString().contains("<field position=\"1\" name=\"phone\" editable=\"true\" visibility=\"group\" "
        + "title=\"Phone\" type=\"tel\"/>"), xml.toString());
    // A missing file, an unclosed XML file and a non-numeric properties value each make loading
    // throw FoundationException.
    for (String bad : List.of("missing.xml", "broken.xml", "nan")) {
      assertThrows(FoundationException.class, () -> MemberGroupDetailsRule.getMemberDetailsConfig(group("mgc-" + bad
          .replace('.', '-'), bad)), bad);
    }
    // Through updateDetails, a missing form given without ".xml" surfaces as an IOException
    // instead.
    assertThrows(IOException.class, () -> MemberGroupDetailsRule.updateDetails(db, TestRules.member("mgd-x"), List.of(),
        group("mgc-m", "missing"), null, true));
  }

}
