/*
 * Base for subscriptions held outside the store. REGISTRY keeps one abo per type, and the abo
 * model keeps a copy of each. validate asks the abo's server and then registers the abo or removes
 * it. Once registered, updateEntries records every catalog issue the abo opens as the model's
 * entries of this abo, and it announces doc-access changes. Registry access is synchronized on
 * REGISTRY, while the model work runs outside that lock. The constructor with active false reloads
 * the stored abo through readFields.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A subscription held outside the app's store, e.g. a single-sign-on entitlement, checked against
 * its own server. At most one abo per type is registered; a registered abo is part of the abo
 * model (which stores it encrypted) and opens what its hasDocAccess grants. Registering and
 * removing an abo posts "evSsoStateChanged".
 * A subclass is made twice: with active false once the abo model is loaded, when it takes over the
 * abo the model stored for its type; with active true for a new login, which validate() checks
 * and registers.
 */
public abstract class ExternalAbo implements DocAccessChecker {

    public enum Result {
        VALID, INVALID, FAILED_TO_CHECK
    }

    /** The registered abo of each type. */
    public static final SparseArray<ExternalAbo> REGISTRY = new SparseArray<>();

    private final int type;

    /**
     * @param active false restores the abo the abo model stored for this type, if any
     */
    protected ExternalAbo(int type, boolean active) {
        this.type = type;
        if (!active) {
            // readFields runs here, from the base constructor.
            restore();
        }
    }

    /** Reads the abo's own state, as writeFields wrote it. */
    protected abstract boolean readFields(DataInput in) throws IOException;

    protected abstract boolean writeFields(DataOutput out) throws IOException;

    /** Asks the abo's server whether the abo is valid. */
    protected abstract Result performRemoteCheck();

    public abstract String[] getDocAccessKeys(Issue issue);

    /** null when the abo does not expire by date. */
    protected abstract Date getExpiryDate();

    protected abstract String getCacheKey();

    @Override
    public abstract boolean hasDocAccess(Issue issue);

    /** Called once the abo model has loaded; subclasses recheck their abo in the background. */
    public void scheduleSsoUpdate() {
    }

    @Override
    public String[] getAccessKeys(Issue issue) {
        return getDocAccessKeys(issue);
    }

    public int getType() {
        return type;
    }

    /** The name of the signed-in user; empty when the abo knows none. */
    public String getUserName() {
        return "";
    }

    public boolean isExpired() {
        Date expiry = getExpiryDate();
        // An abo without an expiry date never expires.
        return expiry != null && expiry.before(new Date());
    }

    private boolean isRegistered() {
        synchronized (REGISTRY) {
            return REGISTRY.get(type) == this;
        }
    }

    /**
     * Checks the abo with its server: valid registers it, invalid removes it, and a failed check
     * leaves everything as it is.
     */
    public Result validate() {
        Result result = performRemoteCheck();
        if (result == Result.VALID) {
            // Registers the abo before the entries are updated, because updateEntries records
            // nothing for an abo that is not registered.
            register(true);
            updateEntries(null, null);
        } else if (result == Result.INVALID) {
            remove();
        }
        return result;
    }

    /** Unregisters the abo and drops it, and the entries it made, from the abo model. */
    public void remove() {
        boolean changed;
        synchronized (REGISTRY) {
            // Only the registered instance counts as a change, so removing a stale or other
            // instance of the type posts nothing and keeps the entries.
            changed = REGISTRY.get(type) == this;
            if (changed) {
                REGISTRY.remove(type);
            }
        }
        AboModel model = model();
        if (model != null) {
            model.removeExternalAbo(this);
            // An empty list clears this abo's entries, and listeners hear of it only when the
            // model reports that the entries changed.
            if (changed && model.setExternalEntries(this, new ArrayList<Issue>(), null)) {
                App.get().fireDocAccessUpdated();
            }
            // The model is saved even when nothing changed, because removeExternalAbo may have
            // dropped a stored copy.
            model.save();
        }
        if (changed) {
            EventBus.post("evSsoStateChanged", null);
        }
    }

    public void logout() {
        remove();
    }

    /**
     * Checks the abo with its server (unless localOnly), then records in the abo model each
     * catalog issue the abo opens, under the abo's access key for it (keyPrefix where it has
     * none). catalog null takes the app state's.
     */
    public void refreshAboAccess(Catalog catalog, String keyPrefix, boolean localOnly) {
        if (!localOnly) {
            validate();
        }
        updateEntries(catalog, keyPrefix);
    }

    /** Records the issues the registered abo opens as the model's entries of this abo. */
    private void updateEntries(Catalog catalog, String keyPrefix) {
        if (catalog == null) {
            catalog = Catalog.current();
        }
        AboModel model = model();
        // With no model, no catalog, or an abo that is not registered, nothing is recorded.
        if (model == null || catalog == null || !isRegistered()) {
            return;
        }
        List<Issue> granted = new ArrayList<>();
        for (Issue issue : catalog.getIssues()) {
            if (hasDocAccess(issue)) {
                granted.add(issue);
            }
        }
        // The default key prefix is "ExtAbo" plus the type, e.g. "ExtAbo3" for type 3. Saving and
        // notifying happen only when the model reports a change.
        if (model.setExternalEntries(this, granted, keyPrefix != null ? keyPrefix : "ExtAbo" + type)) {
            model.save();
            App.get().fireDocAccessUpdated();
        }
    }

    public static List<ExternalAbo> getAll() {
        List<ExternalAbo> all = new ArrayList<>();
        synchronized (REGISTRY) {
            for (int i = 0; i < REGISTRY.size(); i++) {
                all.add(REGISTRY.valueAt(i));
            }
        }
        return all;
    }

    public static List<ExternalAbo> getExternalAbos() {
        return getAll();
    }

    /** The registered abos that have not expired. */
    public static List<ExternalAbo> getActiveAbos() {
        List<ExternalAbo> active = new ArrayList<>();
        for (ExternalAbo abo : getAll()) {
            if (!abo.isExpired()) {
                active.add(abo);
            }
        }
        return active;
    }

    private void register(boolean announce) {
        ExternalAbo old;
        synchronized (REGISTRY) {
            old = REGISTRY.get(type);
            // Replaces any other abo of the same type.
            REGISTRY.put(type, this);
        }
        AboModel model = model();
        if (model != null) {
            model.addExternalAbo(this);
            model.save();
        }
        // Registering the same instance again posts nothing. A restore passes false and never
        // posts.
        if (announce && old != this) {
            EventBus.post("evSsoStateChanged", this);
        }
    }

    /** Takes over the abo of this type that the abo model holds. */
    private void restore() {
        AboModel model = model();
        byte[] data = model != null ? model.getExternalAboData(type) : null;
        if (data == null) {
            return;
        }
        try {
            // readFields returning false means no abo is stored, and the abo stays unregistered.
            if (readFields(new DataInputStream(new ByteArrayInputStream(data)))) {
                register(false);
            }
        } catch (IOException e) {
            // a record that cannot be read is no abo
        }
    }

    /** The abo's state as the abo model stores it. */
    byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeFields(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    private static AboModel model() {
        // Null when no app exists yet, which every caller treats as having no model.
        return App.get() != null ? App.get().abo() : null;
    }
}
