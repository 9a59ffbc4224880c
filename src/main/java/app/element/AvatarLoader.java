package app.element;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.model.Contact;
import app.ui.ImageCache;
import model.ElementCodec;
import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * Avatars of users and icons of services: the photo from the image cache when it is there, else
 * the element's default icon.
 */
public class AvatarLoader {

    /** The user's photo (cut to a circle when round), else the default user icon. */
    public static Drawable loadAvatar(Contact contact, boolean round) {
        if (contact == null) {
            return ElementCodec.iconOf(null);
        }
        Bitmap bitmap = contact.hasPhoto() ? ImageCache.getBitmap(null, contact.getImageKey()) : null;
        if (bitmap == null) {
            return ElementCodec.iconOf(contact);
        }
        if (round) {
            bitmap = ImageCache.roundBitmap(bitmap);
        }
        return new BitmapDrawable(ApplicationCustom.getAppContext().getResources(), bitmap);
    }

    /** The service's picture, else its icon. */
    public static Drawable loadAvatar(ServiceItem service) {
        Bitmap bitmap = service.getImageKey().length() > 0 ? ImageCache.getBitmap(null, service.getImageKey()) : null;
        if (bitmap == null) {
            return ElementCodec.iconOf(service);
        }
        return new BitmapDrawable(ApplicationCustom.getAppContext().getResources(), bitmap);
    }
}
