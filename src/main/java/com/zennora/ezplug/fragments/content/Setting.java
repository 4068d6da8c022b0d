/*
 * Keeps the fixed settings entries in display order in ITEMS and indexes the same objects by id in
 * ITEM_MAP, both filled once by the static initializer.
 */
package com.zennora.ezplug.fragments.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries shown in the settings list.
 */
public class Setting {

    /**
     * The settings items, in display order.
     */
    public static List<SettingItem> ITEMS = new ArrayList<SettingItem>();

    /**
     * The settings items, by ID.
     */
    public static Map<String, SettingItem> ITEM_MAP = new HashMap<String, SettingItem>();

    static {
        // SettingsFragment maps list positions to actions by this order, so ids run one ahead of
        // positions; keep the two in step when adding or moving entries.
        addItem(new SettingItem("1", "Add new device"));
        addItem(new SettingItem("2", "Connect IFTTT"));
        addItem(new SettingItem("3", "Connect Amazon Alexa"));
        addItem(new SettingItem("4", "Connect Google Assistant"));
        addItem(new SettingItem("5", "Fun things to try"));
        addItem(new SettingItem("6", "Store"));
        addItem(new SettingItem("7", "About us"));
        addItem(new SettingItem("8", "Change password"));
        // SettingsFragment swaps this text for an enable or disable label before display.
        addItem(new SettingItem("9", "FINGERPRINT_PLACEHOLDER"));
        addItem(new SettingItem("10", "Support centre"));
        addItem(new SettingItem("11", "Log out"));
    }

    /**
     * A repeated id would overwrite the earlier ITEM_MAP entry while both items stay in ITEMS.
     */
    private static void addItem(SettingItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    /**
     * A single settings entry.
     */
    public static class SettingItem {
        public String id;
        public String content;

        public SettingItem(String id, String content) {
            this.id = id;
            this.content = content;
        }

        @Override
        public String toString() {
            // The list row shows this text.
            return content;
        }
    }
}
