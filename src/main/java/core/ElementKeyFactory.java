package core;

import logging.Logger;

/** Makes the key of an element (type, id) for the settings kept per element. */
public class ElementKeyFactory {

    public static Logger.ElementKey create(int type, int id) {
        return new Logger.ElementKey(type, id);
    }
}
