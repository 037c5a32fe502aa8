// Stand-in for org.obvavik.psml.template.TemplateException from the maker's PSML library.
package org.obvavik.psml.template;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Thrown when a PSML template is invalid or cannot be filled.
 */
@NonNullByDefault
public class TemplateException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message What is wrong with the template.
   */
  public TemplateException(String message) {
    super(message);
  }
}
