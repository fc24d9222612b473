/*
 * Builds a display label for an identifiable object from its runtime class's simple name and its
 * identifier, fixed at construction.
 */
package app.context;

import logging.Logger;
import logging.LoggerFactory;

public class ComponentLabel {

    private static final Logger logger = LoggerFactory.getLogger(ComponentLabel.class);

    private final Identifiable target;
    private final String label;

    public ComponentLabel(Identifiable target) {
        this.target = target;
        // For a target of class Foo with identifier 7 the label is "Foo(7)"; a null target throws
        // here.
        this.label = target.getClass().getSimpleName() + "(" + target.getIdentifier() + ")";
    }
}
