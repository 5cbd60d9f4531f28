/*
 * Describes a folder that groups color swatches. A folder is either an official collection
 * identified by its full name or a user folder identified by a numeric ID, and it converts to and
 * from a compact JSON form. jsonObj writes only the id and full name. Reading goes back through
 * fromJson, which uses the id to choose between DataManager.getUserFolder and
 * DataManager.getOfficialFolder instead of rebuilding fields from the JSON. Equality, hashing and
 * the JSON lookups all key official folders on fullName() and user folders on id. Instances come
 * only from the two static factories.
 */
package com.belrovan.cube.data.swatch;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belrovan.cube.data.DataManager;
import com.belrovan.cube.paletteApi.model.UserPermission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Folder for a color swatch. Specifies whether its owner is official or the user, and its type
 * (collection vs palette).
 *
 * If owner is {@link Owner#User}, the ID identifies the user folder.
 * If owner is {@link Owner#Official}, the ID is -1.
 */
public final class Folder implements Serializable, Comparable<Folder> {

    /**
     * Gives each type a stable numeric id for storage; fromId maps 0 and 1 back to a type and
     * throws RuntimeException for any other value.
     */
    public enum Type {
        Collection(0),
        Palette(1);

        public final int id;

        Type(final int id) {
            this.id = id;
        }

        public static Type fromId(final int id) {
            switch (id) {
                case 0:
                    return Collection;
                case 1:
                    return Palette;
                default:
                    throw new RuntimeException("Invalid id: " + id);
            }
        }
    }

    public enum Owner {
        Official,
        User
    }

    public final long id;
    public final String filename; // only applies to Owner#Official
    public final Type type;
    public final Owner owner;
    public final String category; // optional
    public final double version; // only applies to Owner#Official
    public final List<String> restrictedCountries; // Only applies to Owner#Official
    public final String requiredPermission; // Only applies to Owner#Official
    public String name;
    public boolean isSelected = false;

    /**
     * Official folders always get id -1 and Type.Collection, and that -1 id is what later sends
     * fromJson down the official-folder lookup.
     */
    public static Folder ofOfficial(final String filename,
                                    final String name,
                                    final String category,
                                    final double version,
                                    final List<String> restrictedCountries,
                                    final String requiredPermission) {
        return new Folder(-1, filename, name, category, version, restrictedCountries, Type.Collection, Owner.Official, requiredPermission);
    }

    public static Folder ofUser(final long id,
                                final String name,
                                final String category,
                                final Type type) {
        // User folders have no filename and a version of -1, and the constructor replaces their
        // null restricted-country list with an empty one.
        return new Folder(id, null, name, category, -1, null, type, Owner.User, null);
    }

    private Folder(final long id,
                   final String filename,
                   final String name,
                   final String category,
                   final double version,
                   final List<String> restrictedCountries,
                   final Type type,
                   final Owner owner,
                   final String requiredPermission) {
        this.id = id;
        this.filename = filename;
        this.type = type;
        this.owner = owner;
        this.name = name;
        this.category = category;
        this.version = version;
        // Null becomes an empty list so callers can iterate restrictedCountries without a null
        // check.
        this.restrictedCountries = restrictedCountries != null ? restrictedCountries : new ArrayList<String>();
        this.requiredPermission = requiredPermission;
    }

    /**
     * Elements are cast to JsonObject outside fromJson's own handler. A non-object element
     * therefore makes the whole call return null, while an object with missing fields or a failed
     * lookup is only skipped.
     */
    public static List<Folder> fromJsonArr(final Context context, final String json) {
        try {
            final List<Folder> folders = new ArrayList<>();
            final JsonArray arr = new JsonParser().parse(json).getAsJsonArray();
            for (final JsonElement ele : arr) {
                final Folder folder = Folder.fromJson(context, (JsonObject) ele);
                if (folder != null) {
                    folders.add(folder);
                }
            }
            return folders;
        } catch (Exception e) {
            Log.i("Cube-" + Folder.class.getSimpleName(), "Error parsing folders: "+json);
            return null;
        }
    }

    public static Folder fromJsonObj(final Context context, final String json) {
        try {
            return Folder.fromJson(context, new JsonParser().parse(json).getAsJsonObject());
        } catch (Exception e) {
            Log.i("Cube-" + Folder.class.getSimpleName(), "Error parsing folder: "+json);
            return null;
        }
    }

    private static Folder fromJson(final Context context, final JsonObject obj) {
        try {
            final long id = obj.getAsJsonPrimitive("id").getAsLong();
            final String fullName = obj.getAsJsonPrimitive("fullName").getAsString();
            // Official folders are written with id -1, so any id of 0 or more is resolved as a
            // user folder by id. Otherwise the full name, such as "Reds - Spring", picks the
            // official folder.
            if (id > -1) {
                return DataManager.getUserFolder(context, id);
            } else {
                return DataManager.getOfficialFolder(context, fullName);
            }
        } catch (Exception e) {
            Log.i("Cube-" + Folder.class.getSimpleName(), "Error parsing folder: "+obj.toString());
            return null;
        }
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof Folder)) {
            return false;
        }

        final Folder folder = (Folder) object;

        // Folders of different type or owner are never equal, even when their ids or names match.
        if (type != folder.type || owner != folder.owner) {
            return false;
        }

        switch (owner) {
            case Official:
                return fullName().equals(folder.fullName());
            case User:
                return id == folder.id;
            default:
                throw new RuntimeException("Invalid owner: " + owner);
        }
    }

    /**
     * Consistent with equals: official folders hash by full name, user folders by ID.
     */
    @Override
    public int hashCode() {
        return owner == Owner.Official ? fullName().hashCode() : Long.valueOf(id).hashCode();
    }

    @Override
    public int compareTo(final Folder folder) {
        // A folder with id 0 sorts ahead of all others. Two folders that both have id 0, or both
        // have non-zero ids, are ordered by name ignoring case.
        if (this.id == 0 && folder.id != 0) {
            return -1;
        }
        if (this.id != 0 && folder.id == 0) {
            return 1;
        }
        return this.name.compareToIgnoreCase(folder.name);
    }

    public static boolean containsUser(final List<Folder> folders) {
        for (final Folder folder : folders) {
            if (folder.owner == Owner.User) {
                return true;
            }
        }
        return false;
    }

    public static String toJson(final List<Folder> folders) {
        final JsonArray objs = new JsonArray();
        for (final Folder folder : folders) {
            objs.add(folder.jsonObj());
        }
        return new Gson().toJson(objs);
    }

    /**
     * Joins name and category with " - ", so name "Reds" and category "Spring" give "Reds -
     * Spring"; a null or empty category gives just the name.
     */
    public final String fullName() {
        if (category == null || category.isEmpty()) {
            return name;
        } else {
            return name + " - " + category;
        }
    }

    public boolean isPantone() {
        return UserPermission.Permission.PANTONE.equals(requiredPermission);
    }

    public final String json() {
        return jsonObj().toString();
    }

    /**
     * Writes exactly the two keys that fromJson reads back.
     */
    private JsonObject jsonObj() {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", id);
        obj.addProperty("fullName", fullName());
        return obj;
    }
}
