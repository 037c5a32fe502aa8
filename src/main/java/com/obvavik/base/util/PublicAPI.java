package com.obvavik.base.util;

/**
 * Marks a class, method or field as public API of a jar or replace an annotation.
 *
 * <p>It should be added when the object can be used outside of a webapp and is not
 * tied to a singular webapp or need of a webapp.
 *
 * <p>This does NOT include methods and classes that might seem reusable but are not yet public.
 *
 * <p>This annotation indicates the level of support from simple usage to complete support.
 *
 * <p>It is intended to be used as a replacement for <code>SafeForAutomationTests</code>, hence
 * it will be checked to enforce restrictions and compatibility.
 *
 * <p>Just like <code>SafeForAutomationTests</code>, when a constructor is added to the public
 * API, all other constructors must be removed. When a method is added to the public API, all methods
 * with the same name must be removed!
 *
 */
public @interface PublicAPI {

  /**
   * Level of support given to the object It is the default when unspecified.
   */
  Support value() default Support.EXPERIMENTAL;

  /**
   * Defines a set of values to indicate the level of support.
   *
   */
  enum Support {

    /**
     * No support and can be removed without warning.
     * <p>Classes, methods and fields that are annotated with both
     * @PublicAPI and @SafeForAutomationTests are assumed to be unsupported.
     */
    UNSUPPORTED,


    /**
     * It can be used and might be stable but it guarantees no backward compatibility now or in the future.
     */
    EXPERIMENTAL,

    /**
     * Supported and have guarantees of backward compatibility unless completely necessary. In short, it's
     * not likely to change.
     * <p>It replaces: @PublicAPI + @SafeForAutomationTests
     */
    SUPPORTED,

    /**
     * The object has been deprecated but will still be supported until it is replaced.
     * <p>It likely comes with an alternative.
     * <p>It might be removed in the future.
     */
    DEPRECATED,

    /**
     * The object is obsolete and might get removed in a future version.
     * <p>It MUST come with an alternative perhaps one custom made.
     */
    OBSOLETE

  }

}
