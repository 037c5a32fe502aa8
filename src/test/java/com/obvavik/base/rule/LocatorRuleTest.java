/*
 * Checks locators, the fragment anchors of XLinks in a document. Each fragment gets exactly one
 * locator and fragment IDs are validated. XLinks are attached to locators and found again through
 * them. Deleting a locator removes the XLinks anchored only there, while XLinks anchored elsewhere
 * survive.
 */
package com.obvavik.base.rule;

import static com.obvavik.base.rule.TestRules.PSML;
import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Locators: the anchors of annotations in a document, made once per fragment, and their deletion.
 */
class LocatorRuleTest {

  /**
   * Inserts an XLink with only its content role set, which is enough to attach it to locators.
   */
  private static XLink xlink(Database db, String role) throws Exception {
    XLink xl = XLink.create(db);
    xl.setContentRole(role);
    return xl.insert(db);
  }

  @Test
  void anchorsXLinks() throws Exception {
    Database db = TestRules.db();
    TestRules.group("rulel", null);
    URI u = TestRules.doc("/ps/rulel/a.psml", PSML, null);
    Locator f1 = LocatorRule.getLocatorByURIFragment(db, u, "f1");
    // Asking again for the same fragment returns the same object, so no second locator is made.
    assertSame(f1, LocatorRule.getLocatorByURIFragment(db, u, "f1"));
    // The overload taking a locator type folds "DEFAULT" to lower case.
    assertEquals("default", LocatorRule.getLocatorByURIFragment(db, u, "DEFAULT", "page-link").getFragment());
    // Other fragments are not folded: "F1" is rejected with a DatabaseException.
    assertThrows(DatabaseException.class, () -> LocatorRule.getLocatorByURIFragment(db, u, "F1"));
    // Letters, digits and the characters - _ . = , & are accepted, but a space is not.
    assertTrue(LocatorRule.isValidFragmentID("a-1_b.c=d,e&f") && !LocatorRule.isValidFragmentID("a b"));
    // a task on f1, a comment on the document with an attached file
    XLink task = xlink(db, "Workflow");
    XLink comment = xlink(db, "Comment");
    assertSame(f1, LocatorRule.addXLinkToLocator(db, task, u, "f1"));
    LocatorRule.addXLinkToLocator(db, comment, u, "default");
    // The comment gains a second locator, "file", so it is anchored in two places.
    Locator file = LocatorRule.addXLinkToLocator(db, comment, u, "file", "attachment", "file-attachment", "F");
    assertSame(f1, LocatorRule.getLocatorByXLink(task));
    assertEquals("default", LocatorRule.getLocatorByXLink(comment).getFragment());
    // The document holding the task is found from the XLink id alone, through its locator.
    assertSame(u, URIRule.getContainingURI(db, null, null, task.getId()));
    // deleting a locator deletes its XLinks, but keeps comments linked with a role
    LocatorRule.deleteLocator(db, u, file);
    // Deleting "file" leaves the comment anchored by its "default" locator.
    assertEquals(1, comment.getLocatorsForXLinkCol().size());
    LocatorRule.deleteLocator(db, u, f1);
    // The task was anchored only on f1, so it is deleted along with it.
    assertNull(DatabaseQuery.getXLinkById(db, task.getId()));
    assertEquals(List.of("default"), u.getLocatorsCol().stream().map(Locator::getFragment).toList());
    LocatorRule.removeAllXLinkLocators(db, comment);
    assertTrue(comment.getLocatorsForXLinkCol().isEmpty() && comment.getRepliesCol().isEmpty());
  }

}
