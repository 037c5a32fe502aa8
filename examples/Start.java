import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.logback.XLogConfigurator;
import com.obvavik.base.mfa.totp.TOTP;
import com.obvavik.base.publication.UpdateQueue;
import com.obvavik.base.publication.UpdateThread;
import com.obvavik.base.rule.GroupMediator;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.security.ArgonPassword;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Starts the library the way the server that loads it does, does a few of its jobs and prints their results.
 *
 * <p>Run from the project root once compiled (see README).
 */
@NonNullByDefault
public final class Start {

  private Start() {
  }

  /**
   * @param args not used
   * @throws Exception if a job fails
   */
  public static void main(String[] args) throws Exception {
    // The settings: a copy of the shipped web-app folder and an empty document folder
    Path webapp = Files.createTempDirectory("webapp");
    Path source = Paths.get("src/main/webapp");
    try (Stream<Path> paths = Files.walk(source)) {
      for (Path p : (Iterable<Path>) paths::iterator) {
        Path target = webapp.resolve(source.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(target);
        else Files.copy(p, target);
      }
    }
    // This installation's global settings. 'groups' is the group limit that a licence states (GroupMediator
    // checks it); no productKey is set, so the jobs behind the licence check (AdminRule) refuse here.
    Files.writeString(webapp.resolve("WEB-INF/config/global.properties"), "servletPrefix=/ps/servlet\ngroups=10\n");
    Settings.setup(webapp.toFile(), Files.createTempDirectory("documents").toFile());
    Database db = Database.open();

    // What nothing in the library starts or registers: the logs, and the publication updates
    XLogConfigurator.reload("logback-obvavik.xml");
    ChangesManager.registerListener(UpdateQueue.singleton());
    Thread updates = new Thread(new UpdateThread(), "publication-updates");
    updates.start();

    // The rows an installation starts with: its host, the admin and public groups
    HostRule.createHost(db, "localhost", false);
    for (String name : new String[] {"admin", "public"}) new Group().set("name", name).insert(db);

    // A member, and a password hashed with Argon2 (default parameters), checked as at login
    Member jane = new Member().set("username", "jane").set("firstName", "Jane").set("surname", "Doe")
        .set("email", "jane@example.org").insert(db);
    byte[] bytes = new byte[16];
    new SecureRandom().nextBytes(bytes);
    String salt = Base64.getEncoder().withoutPadding().encodeToString(bytes);
    jane.set("password", "a$" + salt + "$" + ArgonPassword.getInstance("a").generateHash("correct horse", salt));
    System.out.println("member " + jane.getUsername() + " #" + jane.getId() + ", password " + jane.getPassword());
    System.out.println("password 'correct horse': "
        + SecurityUtils.checkPassword(db, new String[] {"jane", "correct horse"}, "127.0.0.1")
        + ", 'wrong horse': " + SecurityUtils.checkPassword(db, new String[] {"jane", "wrong horse"}, "127.0.0.1"));

    // A project managed by the member, a group in it, and the member registered in the group
    GroupMediator project = new GroupMediator(db, null, "example", "An example project", "localhost", jane);
    project.setProject(true);
    project.setOwner("Example");
    project.create(true, false);
    GroupMediator mediator = new GroupMediator(db, "example", "team", "The example team", null, null);
    mediator.setAccess("member");
    mediator.setDefaultrole("contributor");
    Group team = mediator.create(false, true);
    Transaction tr = new Transaction(db);
    tr.begin();
    MemberForGroup mfg = MemberForGroupRule.register(db, tr, jane, team, "Immediate", true, null, false);
    tr.commit();
    System.out.println("registered " + jane.getUsername() + " in " + team.getName() + " as "
        + MemberForGroupRule.getRole(mfg));

    // A TOTP code issued from a new secret, checked: it passes, a changed code does not
    String secret = TOTP.newSecret();
    String code = TOTP.getCode(secret, Instant.now(), "SHA1", TOTP.DEFAULT_DIGITS);
    String other = String.valueOf((code.charAt(0) - '0' + 1) % 10) + code.substring(1);
    System.out.println("TOTP secret " + secret + ", code " + code + ": " + TOTP.checkCode(secret, code, "SHA1", 1)
        + ", code " + other + ": " + TOTP.checkCode(secret, other, "SHA1", 1));

    // The group as JSON
    UniversalPrinter printer = UniversalPrinter.newWriter(OutputType.JSON);
    printer.writeGroup(team, true, true, true, db);
    printer.close();
    System.out.println(printer);

    // Stop what was started
    updates.interrupt();
    updates.join();
    ChangesManager.deregisterListener(UpdateQueue.singleton());
    db.close();
  }

}
