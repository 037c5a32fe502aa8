// Stand-in for org.obvavik.diffx.token.AttributeToken from the maker's DiffX library.
package org.obvavik.diffx.token;

/**
 * A token for an attribute: its name is the attribute name and its value the attribute value.
 */
public interface AttributeToken extends XMLToken {
}
