/*
 * Routes folder and swatch lookups either to OfficialDataManager or to UserDataManager. The choice
 * follows a Type's owner, or a Folder's owner. Captured colours are not stored as a folder; the
 * folder is built on demand with id 0 and a title from a string resource. getUserFolder and
 * getSwatches both rely on that id of 0.
 */
package com.belrovan.cube.data;

import android.content.Context;

import com.belrovan.cube.R;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.data.swatch.Swatches;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataManager {

    /**
     * CapturedColors and UserCollections share id 0. owner() gives Official only for
     * OfficialCollections, and type() gives Palette only for UserPalettes.
     */
    public enum Type {
        OfficialCollections (-1),
        CapturedColors      (0),
        UserCollections     (0),
        UserPalettes        (1);

        int id;
        Type(int id) {
            this.id = id;
        }

        public Folder.Owner owner() {
            return this == OfficialCollections ? Folder.Owner.Official : Folder.Owner.User;
        }

        public Folder.Type type() {
            return this == UserPalettes ? Folder.Type.Palette : Folder.Type.Collection;
        }
    };

    /**
     * Merges the folders of every given type and sorts them in Folder's natural order. No types
     * gives an empty list, and a repeated type repeats its folders.
     */
    public static List<Folder> getFolders(Context context, Type ...types) throws Exception {
        List<Folder> folders = new ArrayList<>();

        for (Type type : types) {
            folders.addAll(getFolders(context, type));
        }

        Collections.sort(folders);
        return folders;
    }

    /**
     * Official types return early, and the switch has a case for each of the other three
     * constants, so the default throws only for a constant not listed here.
     */
    public static List<Folder> getFolders(Context context, Type type) throws Exception {
        if (type.owner() == Folder.Owner.Official) {
            return OfficialDataManager.get(context).getFolders();
        } else {
            switch (type) {
                case CapturedColors:
                    List<Folder> folders = new ArrayList<>();
                    folders.add(getCapturedColorsFolder(context));
                    return folders;

                case UserCollections:
                    return UserDataManager.get(context).getFolders(Folder.Type.Collection, false);

                case UserPalettes:
                    return UserDataManager.get(context).getFolders(Folder.Type.Palette, false);

                default:
                    throw new Exception("Invalid type: " + type);
            }
        }
    }

    public static Folder getOfficialFolder(Context context, String fullName) throws IOException {
        return OfficialDataManager.get(context).getFolder(fullName);
    }

    /**
     * Id 0 is reserved for the captured-colours folder and is never looked up in UserDataManager.
     */
    public static Folder getUserFolder(Context context, long folderId) throws IOException {
        if (folderId == 0) {
            return getCapturedColorsFolder(context);
        }

        return UserDataManager.get(context).getFolder(folderId);
    }

    public static Folder getCapturedColorsFolder(Context context) {
        String title = context.getString(R.string.captured_colors);
        return Folder.ofUser(0, title, null, Folder.Type.Collection);
    }

    /**
     * User swatches are fetched by folder id, so the captured-colours folder passes 0.
     */
    public static Swatches getSwatches(Context context, Folder folder) throws Exception {
        switch (folder.owner) {
            case Official:
                return OfficialDataManager.get(context).getSwatches(folder);

            case User:
                return UserDataManager.get(context).getSwatches(folder.id);

            default:
                throw new Exception("Invalid owner: " + folder.owner);
        }
    }
}
