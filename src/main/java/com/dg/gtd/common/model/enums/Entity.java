/*
 * Kinds of stored objects the app models, from tasks to notebooks.
 */
package com.dg.gtd.common.model.enums;

public enum Entity {
    TASK,
    CONTEXT,
    GOAL,
    FOLDER,
    TAG,
    TASKNOTE,
    NOTEBOOK,
}
