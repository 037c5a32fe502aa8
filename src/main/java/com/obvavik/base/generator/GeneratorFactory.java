package com.obvavik.base.generator;

import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that holds a map of generators and instantiates them when needed
 */
public final class GeneratorFactory {

  /**
   * Create a new factory.
   *
   * <p>This factory allows to create the necessary generators and keeps a map of these generators to avoid
   * instantiating them multiple times.
   */
  public GeneratorFactory() {
    super();
  }

  /**
   * Static logger for generators
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorFactory.class);

  // ----------------------------------------------------------------------------------------------

  /**
   * Holds a map of generators.
   */
  private final Map<String, Generator> generators = new Hashtable<>();

  /**
   * Returns the generator if the class has already been instantiated, instantiates it otherwise.
   *
   * @param classname the FQ name of the class.
   * @return the matching generator.
   */
  public Generator getInstance(String classname) {
    if (classname == null) throw new NullPointerException("No class name for generator.");

    Generator generator = this.generators.get(classname);
    if (generator == null) {
      generator = make(classname);
      this.generators.put(classname, generator);
    }
    return generator;
  }

  /**
   * Clears all the generators in the map.
   */
  public void clear() {
    this.generators.clear();
  }

  /**
   * Makes a new instance of the generator and initialise it.
   *
   * @param classname the FQ name of the class.
   * @return the matching generator.
   */
  private static Generator make(String classname) {
    Generator generator = null;
    try {
      generator = (Generator) Class.forName(classname).newInstance();
    } catch (InstantiationException | IllegalAccessException ex) {
      // OK, create an unavailable generator and exit early
      LOGGER.warn("(!) Failed to instantiate {}, flagged as unavailable", classname, ex);
      return new Unavailable(FrameworkErrorID.GENERATOR_INSTANTIATION_ERROR);

    } catch (ClassNotFoundException ex) {
      // OK, create an unavailable generator and exit early
      LOGGER.warn("(!) Failed to load {}, flagged as unavailable", classname, ex);
      return new Unavailable(FrameworkErrorID.GENERATOR_NOT_FOUND);
    }

    // If it's an initializable, we call the init method
    if (generator instanceof Initializable) {
      try {
        ((Initializable)generator).init();
      } catch (Exception ex) {
        // OK, create an unavailable generator
        LOGGER.error("(!) Failed to initialize {}, flagged as unavailable", classname, ex);
        return new Unavailable(FrameworkErrorID.GENERATOR_INITIALIZATION_ERROR);
      }
    }

    return generator;
  }

}
