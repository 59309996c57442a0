/*
 * Checks how a library's vulnerable elements are matched against the types analysed in the
 * caller's project. A map from type names to member names becomes a TypeLookup keyed by
 * default-namespace keys of the normalised name. resolveElements is run over two libraries.
 * Elements whose type is found are kept; one found only through its parent type, or whose member
 * is missing, is replaced by a (-1, -1) element of the parent. An element not found at all is
 * kept, and its sha1 and vulnerability get NO_ELEMENTS_IN_DATABASE. replaceUnresolved is tested on
 * its own: it swaps every element of a given name for one (-1, -1) element of the new name.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult.Status;

import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;

class ElementResolverTest {

    /**
     * The caller's analysed types, keyed as the resolver looks them up.
     */
    private static TypeLookup context(final Map<String, List<String>> typesToMembers) {
        Map<KeyFactory.Key, TypeNode> types = new HashMap<>();
        // Nested classes are registered with '$', as in Outer$Inner, and both the ':' and '.'
        // element forms resolve to them.
        typesToMembers.forEach((name, members) -> types.put(KeyFactory.create(Namespace.defaultNamespace, Normalizer.normalize(name)),
                new TypeNode() {
                    public String getName() {
                        return name;
                    }

                    public List<MemberNode> getMembers() {
                        // MemberNode is used as a functional interface whose one method returns
                        // the member's name.
                        return members.stream().map(m -> (MemberNode) () -> m).toList();
                    }
                }));
        // Map.get returns null for a key that is not registered, which is how an unknown type
        // shows up.
        return types::get;
    }

    /**
     * Every element gets positions (1, 2), so a (-1, -1) element in the result marks a
     * replacement.
     */
    private static AnalysisLibVulnerableElement lib(final String sha1, final String vulnerability, final String... elements) {
        AnalysisLibVulnerableElement lib = new AnalysisLibVulnerableElement(sha1, "artifact");
        lib.setVulnerability(vulnerability);
        for (String e : elements) {
            lib.addElement(new VulnerableElement(1, 2, e));
        }
        return lib;
    }

    @Test
    void keepsResolvedSwapsParentOnlyAndMarksMissing() {
        TypeLookup context = context(Map.of(
                "a.b.Outer$Inner", List.of(),
                "p.Node.Tree$Node", List.of(),
                "a.b.Type", List.of("run")));
        AnalysisLibVulnerableElement lib = lib("s1", "CVE-1",
                "a.b.Outer:Inner",    // type$member
                "a.b.Outer.Inner",    // nested class
                "a.b.Type",           // type only
                "a.b.Type:run",       // type with a matching member
                "a.b.Type.gone",      // only through its parent
                "a.b.Type:missing",   // type without that member
                "x.y.Nothing");       // not at all
        // a nested class whose name repeats an earlier part
        AnalysisLibVulnerableElement clean = lib("s2", "CVE-2", "a.b.Type:run", "p.Node.Tree.Node:run");
        AnalysisVulnerabilityElements ve = new AnalysisVulnerabilityElements();
        ve.getSha1ToElements().put("s1", new HashSet<>(Set.of(lib)));
        ve.getSha1ToElements().put("s2", new HashSet<>(Set.of(clean)));
        Map<String, Map<String, Status>> results = new HashMap<>();

        new ElementResolver("project", "lib", "1.0", results).resolveElements(context, ve, results);

        // both swaps give one (-1, -1) element of the parent type
        assertEquals(Set.of(
                new VulnerableElement(1, 2, "a.b.Outer:Inner"),
                new VulnerableElement(1, 2, "a.b.Outer.Inner"),
                new VulnerableElement(1, 2, "a.b.Type"),
                new VulnerableElement(1, 2, "a.b.Type:run"),
                new VulnerableElement(-1, -1, "a.b.Type"),
                new VulnerableElement(1, 2, "x.y.Nothing")), new HashSet<>(lib.getElements()));
        // Seven elements went in and six remain: the two parent swaps collapse into one.
        assertEquals(6, lib.getElements().size());
        // Only s1, which holds x.y.Nothing, gets a status; s2 adds no entry.
        assertEquals(Map.of("s1", Map.of("CVE-1", Status.NO_ELEMENTS_IN_DATABASE)), results);
    }

    @Test
    void replaceUnresolvedReplacesEveryElementOfEachName() {
        AnalysisLibVulnerableElement lib = lib("s1", "CVE-1", "a", "b", "keep");
        // A second element named "a" with other positions, to show that every element of that name
        // is replaced.
        lib.addElement(new VulnerableElement(3, 4, "a"));

        ElementResolver.replaceUnresolved(lib, Set.of(new Pair<>("a", "A"), new Pair<>("b", "B")));

        // Both "a" elements become one (-1, -1) "A", "b" becomes "B", and "keep" is untouched.
        assertEquals(Set.of(new VulnerableElement(1, 2, "keep"), new VulnerableElement(-1, -1, "A"), new VulnerableElement(-1, -1, "B")),
                new HashSet<>(lib.getElements()));
        assertEquals(3, lib.getElements().size());
    }
}
