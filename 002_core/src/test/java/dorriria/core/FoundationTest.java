/*
 * Unit tests for foundation pieces: version strings, parsing of configuration sets and evaluation
 * of expressions over them, prototype-chained property objects, XML parse errors, and typed
 * property lookups with defaults and strict variants. Inputs are built inline, and only the XML
 * test needs a Fixture, which supplies a DorriRia whose workspace gives the display path.
 */
package dorriria.core;

import static org.junit.Assert.*;

import dorriria.api.plugin.BuildPluginProblem;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.PropertyMap;
import dorriria.core.impl.Version;
import dorriria.core.util.DorriRiaException;
import dorriria.core.util.PObject;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import org.junit.Test;

public class FoundationTest {

    enum Mode { fast, slow }

    @Test
    public void versions() {
        // 0.7-1 reads as tag 0.7 with a sub-part; a null string yields the fallback argument, as
        // the last assertion shows.
        Version tag = Version.fromString("0.7-1", null);
        assertTrue(tag.isTag() && tag.hasTagSub() && !tag.isMoving());
        assertEquals("0.7", tag.withoutTagSub().toString());
        assertNull(tag.getRevision());
        Version head = Version.fromString("trunk@head", null);
        assertTrue(!head.isTag() && head.isMoving() && !head.isWorking());
        assertEquals("trunk@42", head.withRevision("42").toString());
        assertTrue(Version.fromString("b@workspace", null).isWorking());
        assertSame(Version.TRUNK_HEAD, Version.fromString(null, Version.TRUNK_HEAD));
    }

    @Test
    public void confExpressions() {
        // Blanks and empty items are dropped, and the resulting set equals one built in a
        // different order.
        ConfSet b = DorriRiaUtil.parseConfSet(" b, ,c");
        assertEquals(new ConfSet.Builder().add("c").add("b").build(), b);
        assertTrue(DorriRiaUtil.evaluateConfExpr("b", b));
        assertFalse(DorriRiaUtil.evaluateConfExpr("!b", b));
        // The comma acts as an alternative: with b and c present, both a and !b fail, so the
        // result is false.
        assertFalse(DorriRiaUtil.evaluateConfExpr("a,!b", b));
        // With a null set, a is absent and !b holds, so the expression is true.
        assertTrue(DorriRiaUtil.evaluateConfExpr("a,!b", null));
        assertFalse(DorriRiaUtil.evaluateConfExpr("a", null));
        assertTrue(DorriRiaUtil.evaluateConfExpr(null, b));
    }

    @Test
    public void prototypes() {
        PObject first = new PObject(), second = new PObject(), o = new PObject();
        first.put("k", "first");
        second.put("k", "second");
        second.put("m", "second");
        // Prototypes are consulted in the order given, so first supplies k; an own value then
        // shadows both prototypes.
        o.addPrototypes(first, second);
        assertEquals("first", o.get("k"));
        assertEquals("second", o.get("m"));
        o.put("k", "own");
        assertEquals("own", o.get("k"));
    }

    @Test
    public void parseXmlProblemsNameTheDisplayPath() throws Exception {
        Fixture f = new Fixture();
        DorriRia d = f.newDorriRia();
        // null means the file does not exist, and "<module" is malformed XML; both errors must
        // name the file by its workspace display path.
        for (String text : new String[] {null, "<module"}) {
            File file = text == null ? new File(f.ws, "app/meta/module.xml") : f.write("ws/app/meta/module.xml", text);
            try {
                DorriRiaUtil.parseXml(d, file);
                fail();
            } catch (DorriRiaException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("[workspace]/app/meta/module.xml"));
            }
        }
    }

    @Test
    public void propertyMap() throws Exception {
        PropertyMap p = new PropertyMap();
        p.put("s", "v");
        // TRUE counts as true, but yes does not, and getBool returns false for it rather than
        // failing.
        p.put("b", "TRUE");
        p.put("y", "yes");
        p.put("e", "slow");
        p.put("bad", "Fast");
        assertEquals("v", p.getString("s", "d"));
        assertEquals("d", p.getString("no", "d"));
        assertTrue(p.getBool("b", false) && p.expectBool("b") && p.getBool("no", true));
        assertEquals(Boolean.FALSE, p.getBool("y"));
        assertNull(p.getBool("no"));
        assertEquals(Mode.slow, p.getEnum(Mode.class, "e", Mode.fast));
        assertEquals(Mode.fast, p.getEnum(Mode.class, "no", Mode.fast));
        assertEquals(Mode.slow, p.expectEnum(Mode.class, "e"));
        assertEquals("v", p.expectString("s"));
        // Strict lookups of a missing key, and an enum value that differs only in case, must each
        // throw BuildPluginProblem.
        for (Callable<?> c : Arrays.<Callable<?>>asList(() -> p.expectString("no"), () -> p.expectBool("no"),
                () -> p.expectEnum(Mode.class, "no"), () -> p.getEnum(Mode.class, "bad"))) {
            try {
                c.call();
                fail();
            } catch (BuildPluginProblem e) {
            }
        }
    }
}
