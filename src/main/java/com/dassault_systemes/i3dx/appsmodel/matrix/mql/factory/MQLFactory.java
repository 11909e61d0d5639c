/*
 * Assembles MQL statements word by word and keeps caller values out of the command text as
 * numbered $n arguments; the factory methods start builders, append joins them, and build numbers
 * the placeholders and pairs them with the values.
 */
package com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds MQL statements. Every value given by the caller becomes a $n argument.
 *
 * <pre>
 * factory.tempQuery(factory.businessobject("RoleDefinition", "*", "-"))
 *        .select(factory.select().add("id").addAttribute("Role Icon")).build();
 * </pre>
 */
public class MQLFactory {

    /** Words of a statement; a null word stands for the next value. */
    public static class Builder {
        /**
         * A null entry stands for the next entry of values.
         */
        private final List<String> words = new ArrayList<>();
        private final List<String> values = new ArrayList<>();

        public Builder word(String word) {
            words.add(word);
            return this;
        }

        public Builder value(String value) {
            // The word and the value are added together so that the nth null lines up with the nth
            // value.
            words.add(null);
            values.add(value);
            return this;
        }

        public Builder append(Builder other) {
            // Both lists are appended, so the other builder's placeholders follow the ones already
            // here in the same order.
            words.addAll(other.words);
            values.addAll(other.values);
            return this;
        }

        public Builder person() {
            return word("person");
        }

        public Builder pattern(String pattern) {
            return value(pattern);
        }

        /** Adds a select expression. */
        public Builder add(String select) {
            return value(select);
        }

        /** Adds the select of an attribute. */
        public Builder addAttribute(String attribute) {
            return value("attribute[" + attribute + "]");
        }

        public Builder select(Builder selects) {
            return word("select").append(selects);
        }

        public MQLStatement build() {
            StringBuilder command = new StringBuilder();
            int n = 0;
            for (String word : words) {
                if (command.length() > 0) {
                    command.append(' ');
                }
                // Placeholders are numbered from 1 in order: the words bus, null, null, null give
                // "bus $1 $2 $3".
                command.append(word == null ? "$" + ++n : word);
            }
            // The values are copied, so later calls on this builder leave the built statement
            // unchanged.
            return new MQLStatement(command.toString(), new ArrayList<>(values));
        }
    }

    public Builder businessobject(String type, String name, String revision) {
        return new Builder().word("bus").value(type).value(name).value(revision);
    }

    public Builder tempQuery(Builder businessobject) {
        return new Builder().word("temp").word("query").append(businessobject);
    }

    /** expand BUS from rel RELATIONSHIP */
    public Builder expand(Builder businessobject, String relationship) {
        // Gives "expand bus $1 $2 $3 from rel $4", with the relationship as the fourth value.
        return new Builder().word("expand").append(businessobject).word("from").word("rel").value(relationship);
    }

    public Builder list() {
        return new Builder().word("list");
    }

    public Builder select() {
        return new Builder();
    }
}
