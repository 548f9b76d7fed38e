// Real bitmaps, so the pictures that the server stand-in serves decode as they would on a phone.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package de.galterix.contactsforwhatsapp;

import org.robolectric.annotation.GraphicsMode;
