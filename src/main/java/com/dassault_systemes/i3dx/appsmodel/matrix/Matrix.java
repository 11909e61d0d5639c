package com.dassault_systemes.i3dx.appsmodel.matrix;

import com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.dassault_systemes.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.dassault_systemes.i3dx.appsmodel.model.AuthorizedRoleOn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Access to the database of a context: transactions and business objects.
 */
public class Matrix {

    private final Context context;
    /**
     * One factory per Matrix, shared by every statement this instance builds.
     */
    private final MQLFactory factory = new MQLFactory();

    public Matrix(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void beginTransactionReadWrite() throws MatrixException {
        // Each transaction step is a plain MQL command run on this context; a failure throws with
        // the server's error text.
        transaction("start transaction update");
    }

    public void commit() throws MatrixException {
        transaction("commit transaction");
    }

    public void abort() throws MatrixException {
        transaction("abort transaction");
    }

    /** Commits, returns false when the commit failed. */
    public boolean commitWithCheck() {
        try {
            commit();
            return true;
        } catch (MatrixException e) {
            // The error text is dropped here; only the boolean reaches the caller.
            return false;
        }
    }

    /** Aborts, returns false when the abort failed (no transaction open). */
    public boolean abortWithCheck() {
        try {
            abort();
            return true;
        } catch (MatrixException e) {
            return false;
        }
    }

    private void transaction(String mql) throws MatrixException {
        // Fully qualified because the unqualified MQLCommand in this package is a different class,
        // used by execute and parse.
        matrix.db.MQLCommand command = new matrix.db.MQLCommand();
        // A false result means the command failed, and getError holds the reason.
        if (!command.executeCommand(context, mql, Collections.emptyList())) {
            throw new MatrixException(command.getError());
        }
    }

    /** Runs a statement built with the factory. */
    public String execute(MQLFactory.Builder statement) throws MQLException {
        return MQLCommand.execute(context, statement.build());
    }

    /**
     * The objects matching type and name patterns, with their id and the given attributes.
     */
    public List<BusinessObject> query(String type, String name, Collection<String> attributes) throws MQLException {
        // The revision is always passed as "-", while type and name are patterns.
        return parse(factory.tempQuery(factory.businessobject(type, name, "-")), attributes);
    }

    /**
     * The objects connected from the given one by the relationship, with their id and the given attributes.
     */
    public List<BusinessObject> expand(BusinessObject from, String relationship, Collection<String> attributes)
            throws MQLException {
        return parse(factory.expand(bus(from), relationship), attributes);
    }

    private List<BusinessObject> parse(MQLFactory.Builder statement, Collection<String> attributes)
            throws MQLException {
        // The id is always selected first, so every parsed object carries its id; null attributes
        // select the id only.
        MQLFactory.Builder selects = factory.select().add("id");
        if (attributes != null) {
            for (String attribute : attributes) {
                selects.addAttribute(attribute);
            }
        }
        MQLParserBus parser = new MQLParserBus();
        // Output is streamed into the parser, not read whole as execute does.
        parser.parse(MQLCommand.executeStreamed(context, statement.select(selects).build()));
        return parser.getResult();
    }

    /**
     * Whether the object exists; when it does, its id and declared attributes are filled in.
     */
    public boolean exists(BusinessObject object) throws MQLException {
        // Only the first match fills the object; an empty result leaves it untouched.
        List<BusinessObject> found = parse(factory.tempQuery(bus(object)), object.getDeclaredAttributes());
        if (found.isEmpty()) {
            return false;
        }
        object.fill(found.get(0));
        return true;
    }

    /** Whether the role is authorized on the environment. */
    public boolean exists(AuthorizedRoleOn relation) throws MQLException {
        // contains compares the role with each object the expansion returns, using the equals of
        // their class.
        return expand(relation.getComputingEnvironment(), AuthorizedRoleOn.RELATIONSHIP, null)
                .contains(relation.getRole());
    }

    /**
     * Reads the id and declared attributes of the object.
     * @throws MQLException when it does not exist
     */
    public void fetch(BusinessObject object) throws MQLException {
        // exists also fills the object, so after a normal return the caller holds the stored id
        // and attributes.
        if (!exists(object)) {
            throw new MQLException("Business object " + object.getType() + " " + object.getName() + " "
                    + object.getRevision() + " does not exist");
        }
    }

    /** Creates the object with the attributes it holds. */
    public void create(BusinessObject object) throws MQLException {
        // Each held attribute adds its name, then its value, e.g. {CEnv OTT=OTT1} adds "CEnv OTT"
        // "OTT1".
        execute(withAttributes(new MQLFactory.Builder().word("add").append(bus(object)), object));
    }

    /** Writes the attributes that the object holds. */
    public void update(BusinessObject object) throws MQLException {
        // With no attributes held, nothing is sent, since a bare modify would change nothing.
        if (!object.getAttributes().isEmpty()) {
            execute(withAttributes(new MQLFactory.Builder().word("modify").append(bus(object)), object));
        }
    }

    public void delete(BusinessObject object) throws MQLException {
        execute(new MQLFactory.Builder().word("delete").append(bus(object)));
    }

    private MQLFactory.Builder bus(BusinessObject object) {
        return factory.businessobject(object.getType(), object.getName(), object.getRevision());
    }

    private static MQLFactory.Builder withAttributes(MQLFactory.Builder statement, BusinessObject object) {
        // Pairs follow the iteration order of the attribute map; keys and values are passed as
        // values, not spliced into the command text.
        for (Map.Entry<String, String> attribute : object.getAttributes().entrySet()) {
            statement.value(attribute.getKey()).value(attribute.getValue());
        }
        return statement;
    }

    /** The objects of a query as objects of a model class. */
    public static <T extends BusinessObject> List<T> as(List<BusinessObject> objects,
            Function<String, T> constructor) {
        List<T> result = new ArrayList<>();
        for (BusinessObject object : objects) {
            // Only the name goes to the constructor; fill then copies what the query read, such as
            // the id and attributes.
            T typed = constructor.apply(object.getName());
            typed.fill(object);
            result.add(typed);
        }
        return result;
    }
}
