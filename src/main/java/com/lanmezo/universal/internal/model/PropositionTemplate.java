/*
 * Plain holder filled by Reference from a usecase's propositionTemplate object. title and button
 * are null when the JSON omits them, and signature defaults to false.
 */
package com.lanmezo.universal.internal.model;

/**
 * How the service reference asks propositions to be shown: the dialog title, the accept button's
 * label (the dialog's own when empty) and whether a signature confirms the acceptance.
 */
public class PropositionTemplate {

    public final String title;
    public final String button;
    public final boolean signature;

    public PropositionTemplate(final String title, final String button, final boolean signature) {
        this.title = title;
        this.button = button;
        this.signature = signature;
    }
}
