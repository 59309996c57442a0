package unnamed;

/**
 * The result of translating one CAst node; NodeTranslator's implementers decide its content.
 */
public interface TranslatedNode {
}
