/*
 * Checks each vulnerable element of each library against a type lookup and records which ones
 * cannot be found. resolveElements splits an element into type and member and tries several key
 * spellings in turn. On a partial match it queues the element to be replaced by a broader type
 * name, and replaceUnresolved applies those swaps per library. An element that cannot be matched
 * marks its vulnerability as NO_ELEMENTS_IN_DATABASE in the given result map and logs an error.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

import whitesource.analysis.utils.LoggerQueueSingleton;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;

public class ElementResolver {
    final String libraryName;

    private final String projectName;
    final String libraryVersion;


    Map<String, Map<String, VulnerabilityAnalysisResult.Status>> resultsBySha1;
    private LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();

    public ElementResolver(String projectName, String libraryName, String libraryVersion, Map<String, Map<String, VulnerabilityAnalysisResult.Status>> resultsBySha1) {
        this.libraryName = libraryName;
        this.projectName = projectName;
        this.libraryVersion = libraryVersion;
        this.resultsBySha1 = resultsBySha1;
    }

    /**
     * Writes statuses into the resultsBySha1 argument, not into the field of the same name.
     */
    final void resolveElements(TypeLookup context, AnalysisVulnerabilityElements ve, Map<String, Map<String, VulnerabilityAnalysisResult.Status>> resultsBySha1) {
        for (Collection<AnalysisLibVulnerableElement> elements : ve.getSha1ToElements().values()) {
            for (AnalysisLibVulnerableElement libElement : elements) {
                // Collected per library element: pairs of the original element text and the type
                // name to put in its place.
                Set<Pair<String, String>> unresolved = new HashSet<>();
                for (final VulnerableElement element : libElement.getElements()) {
                    TypeNode type = null;
                    String elemFile = element.getElement();

                    String member = null;
                    // A trailing colon is dropped, then "a.b.Foo:bar" splits into type "a.b.Foo"
                    // and member "bar"; without a colon the whole string is the type and member
                    // stays null.
                    if (elemFile.endsWith(":")) {
                        elemFile = elemFile.substring(0, elemFile.lastIndexOf(":"));
                    }

                    String typeName = elemFile;
                    if (elemFile.contains(":")) {
                        String[] split = elemFile.split(":");
                        typeName = split[0];
                        member = split[1];
                    }

                    boolean isResolved = false;

                    // First try: the type and member joined with '$'.
                    type = context.lookupType(KeyFactory.create(Namespace.defaultNamespace, Normalizer.normalize(typeName + "$" + member)));

                    if (type == null) {
                        String normalizedName;
                        List<String> splitted = Arrays.stream(typeName.split("\\.")).collect(Collectors.toList());
                        normalizedName = null;

                        // treat the last part as a nested class when its parent starts with an upper case letter
                        if (splitted.size() > 2) {
                            // Example: "a.b.Outer.Inner" has the parent part "Outer", so the retry
                            // name is "a.b.Outer$Inner", tried with ".member" appended and then
                            // alone.
                            String parentName = splitted.get(splitted.size() - 2);
                            if (!StringUtils.isEmpty(parentName) && Character.isUpperCase(parentName.charAt(0))) {
                                String child = splitted.get(splitted.size() - 1);
                                // drop the last part by index: removing by value drops the first equal part
                                splitted.remove(splitted.size() - 1);
                                normalizedName = String.join(".", splitted) + "$" + child;
                            }
                        }

                        if (normalizedName != null) {
                            type = context.lookupType(KeyFactory.create(Namespace.defaultNamespace, Normalizer.normalize(normalizedName + "." + member)));

                            if (type == null) {
                                type = context.lookupType(KeyFactory.create(Namespace.defaultNamespace, Normalizer.normalize(normalizedName)));
                            }
                        }
                    }

                    if (type != null) {
                        isResolved = true;
                    } else {
                        // Fallback: the plain type name, then its parent after dropping the last
                        // dotted part. A parent hit counts as resolved, but the element is queued
                        // to be replaced by the parent name.
                        type = context.lookupType(KeyFactory.create(Namespace.defaultNamespace, Normalizer.normalize(typeName)));
                        if (type == null && typeName.contains(".")) {
                            typeName = typeName.substring(0, typeName.lastIndexOf("."));
                            type = context.lookupType(KeyFactory.create(Namespace.defaultNamespace, Normalizer.normalize(typeName)));
                            if (type != null) {
                                isResolved = true;
                                unresolved.add(new Pair<>(elemFile, typeName));
                            }
                        }
                    }

                    // Reached only when the plain type name was found directly.
                    if (!isResolved && type != null) {
                        if (member == null) {
                            isResolved = true;
                        } else {
                            String typeNameFound = type.getName().toString();
                            // Members are only checked when the found name contains the default
                            // namespace name; otherwise the element stays unresolved.
                            if (typeNameFound.contains(Namespace.defaultNamespace.toString())) {
                                for (MemberNode m : type.getMembers()) {
                                    String memberName = m.getName().toString();
                                    // Matches by substring in either direction, so member "run"
                                    // matches "runAll" and also "ru"; any matching member resolves
                                    // the element.
                                    if (memberName.contains(member) || member.contains(memberName)) {
                                        isResolved = true;
                                    }
                                }
                                if (!isResolved) {
                                    // Finding no matching member still counts as resolved, but the
                                    // element is queued to be replaced by its type name.
                                    isResolved = true;
                                    unresolved.add(new Pair<>(elemFile, typeName));
                                }
                            }
                        }
                    }
                    if (!isResolved) {
                        String id = libElement.getVulnerability();
                        String sha1 = libElement.getSha1();
                        // The status is kept per sha1 and vulnerability id, so one unresolved
                        // element marks the whole vulnerability.
                        if (!resultsBySha1.containsKey(sha1)) {
                            resultsBySha1.put(sha1, new HashMap<>());
                        }
                        resultsBySha1.get(sha1).put(id, VulnerabilityAnalysisResult.Status.NO_ELEMENTS_IN_DATABASE);
                        String msg = String.format("Failed to resolve element %s of %s", elemFile, libElement.getVulnerability());
                        logger.error(ErrorCode.EUA280, "", msg, ElementResolver.class);
                    }
                }
                // The swaps are applied once, after all of the library's elements are looked at.
                replaceUnresolved(libElement, unresolved);
            }
        }
    }

    /**
     * For each pair, removes the element with the old name and adds one with the new name and -1
     * in both numeric fields; duplicate pairs were already collapsed by the set.
     */
    public static void replaceUnresolved(AnalysisLibVulnerableElement libElement, Set<Pair<String, String>> unresolved) {
        for (Pair<String, String> pair : unresolved) {
            String from = pair.first;
            String to = pair.second;
            libElement.removeElementWithName(from);
            libElement.addElement(new VulnerableElement(-1, -1, to));
        }
    }
}
