package com.obvavik.base.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.generator.spi.DefaultBerliozAdaptor;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obvavik.berlioz.content.ContentStatus;
import org.obvavik.berlioz.servlet.HttpContentRequest;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class GeneratorTest {

  /** Greets the name given in the group given. */
  @Requires(parameters = "name", group = true)
  public static class Hello implements Generator {
    @Override
    public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
      if (req.getParameter("name", 0L) > 0) {
        res.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.OBJECT_NOT_FOUND);
        return;
      }
      res.getXMLWriter().element("hello", req.getParameter("name") + " in " + req.getGroup().getName());
      res.setStatus(GeneratorStatus.CREATED);
    }
  }

  /** Only for those who may view the group. */
  public static final class Guarded extends Hello implements SingleCheck {
    @Override
    public PermissionCheck getPermissionCheck(GeneratorRequest req) {
      return new ViewGroupCheck(req.getGroup());
    }
  }

  /** For nobody. */
  @ContentPermission(ForbiddenCheck.class)
  public static final class Closed extends Hello {
  }

  /** Can't be made. */
  public abstract static class Abstract implements Generator {
  }

  /** Fails to start. */
  @SuppressWarnings("deprecation")
  public static final class Broken extends Hello implements Initializable {
    @Override
    public void init() {
      throw new IllegalStateException("no");
    }

    @Override
    public void destroy() {
    }
  }

  @BeforeAll
  static void setup() throws Exception {
    TestWebapp.setup();
    Group g = Group.create(Database.open());
    g.setName("genp");
    g.insert(Database.open());
    new Member().set("username", "genp-jo").insert(Database.open());
  }

  private static HttpContentRequest request(String... parameters) {
    MockHttpServletRequest req = new MockHttpServletRequest("GET", "/ps/service/hello");
    req.setParameters(Map.of("group", "genp"));
    for (int i = 0; i < parameters.length; i += 2) req.setParameter(parameters[i], parameters[i + 1]);
    return new HttpContentRequest(req, new MockHttpServletResponse());
  }

  private static String run(Generator generator, HttpContentRequest req) throws Exception {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    generator.process(req, xml);
    return xml.toString();
  }

  @Test
  void runsAsBerliozGenerator() throws Exception {
    HttpContentRequest req = request("name", "Jo");
    assertEquals("<hello>Jo in genp</hello>", run(new Hello(), req));
    assertEquals(ContentStatus.CREATED, req.getStatus());

    req = request();
    assertEquals("<error id=\"0201\"><message>Missing required parameter parameter 'name'</message></error>",
        run(new Hello(), req));
    assertEquals(ContentStatus.BAD_REQUEST, req.getStatus());

    req = request("name", "7");
    assertEquals("<error id=\"0109\"><message>Unable to find matching object.</message></error>", run(new Hello(), req));
    assertEquals(ContentStatus.BAD_REQUEST, req.getStatus());

    for (Generator refused : new Generator[] {new Guarded(), new Closed()}) {
      req = request("name", "Jo");
      assertEquals("", run(refused, req));
      assertEquals(ContentStatus.FORBIDDEN, req.getStatus());
    }
  }

  @Test
  void factoryMakesAndKeepsGenerators() throws Exception {
    GeneratorFactory factory = new GeneratorFactory();
    Generator hello = factory.getInstance(Hello.class.getName());
    assertTrue(hello instanceof Hello);
    assertSame(hello, factory.getInstance(Hello.class.getName()));
    factory.clear();
    assertNotSame(hello, factory.getInstance(Hello.class.getName()));
    assertThrows(NullPointerException.class, () -> factory.getInstance(null));

    Map<String, ErrorID> unavailable = Map.of("com.obvavik.NoSuchGenerator", FrameworkErrorID.GENERATOR_NOT_FOUND,
        Abstract.class.getName(), FrameworkErrorID.GENERATOR_INSTANTIATION_ERROR,
        Broken.class.getName(), FrameworkErrorID.GENERATOR_INITIALIZATION_ERROR);
    for (Map.Entry<String, ErrorID> e : unavailable.entrySet()) {
      GeneratorResponse res = new DefaultBerliozAdaptor().toResponse(new XMLStringWriter(XML.NamespaceAware.No));
      factory.getInstance(e.getKey()).process(new DefaultBerliozAdaptor().toRequest(request()), res);
      assertEquals(GeneratorStatus.UNAVAILABLE, res.getStatus());
      assertSame(e.getValue(), res.getErrorID());
      assertEquals(e.getValue().message(), res.getMessage());
    }
  }

  @Requires(parameters = {"a", "b"}, member = true)
  public static final class Needy extends Hello {
  }

  @Test
  void requirementsAndErrorIds() {
    GeneratorRequest req = new DefaultBerliozAdaptor().toRequest(request("a", "1"));
    RequireErrorID error = RequireErrorID.check(new Needy(), req);
    assertEquals(0x0205, error.id());
    assertEquals("Member not found", error.message());
    assertTrue(RequireErrorID.isNotFoundError(error.id()));
    req = new DefaultBerliozAdaptor().toRequest(request("member", "genp-jo"));
    assertEquals("Missing required parameter parameter 'a', parameter 'b'",
        RequireErrorID.check(new Needy(), req).message());
    assertNull(RequireErrorID.check(new Hello(), new DefaultBerliozAdaptor().toRequest(request("name", ""))));
    assertFalse(RequireErrorID.isNotFoundError(0x0201));
    assertThrows(IndexOutOfBoundsException.class, () -> new RequireErrorID(0x01FF, "low"));
    assertThrows(IndexOutOfBoundsException.class, () -> new RequireErrorID(0x0300, "high"));
    assertEquals("0602", GeneratorErrors.format(FrameworkErrorID.GENERATOR_INITIALIZATION_ERROR.id()));
    assertEquals("FFFF", GeneratorErrors.format(GeneratorErrors.MAX_ERROR_ID));
  }

  @Test
  void requestAndResponseHoldValues() {
    GeneratorRequest req = new DefaultBerliozAdaptor().toRequest(request("n", "12", "x", "ten", "e", "",
        "t", "true", "f", "no"));
    Parameter n = new Parameter() {
      @Override
      public String getName() {
        return "n";
      }

      @Override
      public boolean isValid(String value) {
        return true;
      }
    };
    assertEquals(12L, req.getParameter(n, 0L));
    assertEquals(5L, req.getParameter("x", 5L));
    assertEquals("d", req.getParameter("e", "d"));
    assertEquals("", req.getParameter("e"));
    assertTrue(req.getParameter("t", false) && req.getParameter("f", true) && !req.getParameter("f", false));
    assertThrows(UnsupportedOperationException.class, () -> req.getParameters().put("n", "1"));

    GeneratorResponse res = new DefaultBerliozAdaptor().toResponse(new XMLStringWriter(XML.NamespaceAware.No));
    assertEquals(GeneratorStatus.OK, res.getStatus());
    res.setError(GeneratorStatus.NOT_FOUND, "Gone");
    assertSame(FrameworkErrorID.UNSPECIFIED, res.getErrorID());
    assertEquals("Gone", res.getMessage());
    assertEquals(404, res.getStatus().toHttpCode());
  }
}
