/*
 * Loads the sound catalogue from a JSON asset into three shared static collections: a flat list, a
 * lookup by id, and lists grouped by bundle name. Callers get the singleton with getInstance and
 * then call init with a Context. init opens the asset and passes the stream to readJsonStream,
 * which walks the JSON through findProduct, readProduct, readSounds, readSound and readFilename,
 * each consuming the tokens of one nesting level. Each parsed entry becomes a Sound and goes
 * through addItem, the only method that writes the collections.
 */
package com.dormemex.tinnitustherapypro.sound;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.JsonReader;

import com.dormemex.trace.T;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads our 'product.json' file and obtains the product information and product sounds
 **/
public class Sounds
{
    /**
     * An array of sounds. 
     **/
    public static ArrayList<Sound> ITEMS = new ArrayList<Sound>();

    /**
     * A map of bundles (arrays of related sounds.) 
     **/
    public static Map<String, ArrayList<Sound>> BUNDLES = new HashMap<String, ArrayList<Sound>>();

    /**
     * A map of our sounds. 
     **/
    public static Map<String, Sound> ITEM_MAP = new HashMap<String, Sound>();

    /**
     * Singleton instance
     **/
    private static Sounds instance;
    
    /**
     * Set at the end of init even when opening the asset threw an IOException, so later init calls
     * return without reading again and a failed read is not retried.
     */
    private static boolean initialized = false;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private Sounds()
    {

    }
    
    public static Sounds getInstance()
    {
        T.v();

        // Creates the instance on the first call and returns that same object afterwards; the
        // instance has no fields, since all parsed data lives in static members.
        if( null == instance )
        {
            instance = new Sounds();
            if( null == instance)
                T.e("ERROR: NULL POINTER!!! Could not create the 'Sounds' singleton!!!");
            else
                T.v("Created the 'Sounds' singleton.");
        }

        return instance;
    }

    public void init( Context context )
    {
        T.v();

        if( !initialized )
        {
            AssetManager assetManager = context.getAssets();
            try
            {
                String filename = "product.json";
                // The name is resolved relative to the root of the application's assets folder.
                InputStream inputStream = assetManager.open(filename);
                // readJsonStream closes the JsonReader, which also closes this stream through the
                // wrapping InputStreamReader.
                readJsonStream(inputStream);
                logSounds();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }

            initialized = true;
        }
    }

    /**
     * Prints each sound's name, cover, icon, file and bundle at verbose level; id and description
     * are not printed.
     */
    public void logSounds()
    {
        T.v("List of Sounds:");
        T.v("============== ");
        for( Sound sound : ITEMS )
        {
            T.v( String.format( "name = %s", sound.name ) );
            T.v( String.format( "  cover  = %s", sound.cover  ) );
            T.v( String.format( "  icon   = %s", sound.icon   ) );
            T.v( String.format( "  file   = %s", sound.file   ) );
            T.v( String.format( "  bundle = %s", sound.bundle ) );
        }
    }

    /**
     * Add a new sound item. 
     **/
    private static void addItem( Sound item )
    {
        // The list keeps every sound in file order, while the map keeps only the last sound for a
        // given id, so a duplicate id leaves both entries in ITEMS but only the later one in
        // ITEM_MAP.
        ITEMS.add( item );
        ITEM_MAP.put(item.id, item);

        // The first sound of a bundle creates its list and later ones append. For example, two
        // sounds with bundle "rain" give BUNDLES["rain"] a list of both. A sound with no bundle
        // key is grouped under the null key, which HashMap accepts.
        if( ! BUNDLES.containsKey( item.bundle ) )
        {
            BUNDLES.put( item.bundle, new ArrayList<Sound>() );
        }

        ArrayList<Sound> bundle = BUNDLES.get( item.bundle );
        bundle.add( item );
    }

    /**
     * A sound item representing the product and its data.
     **/
    public static class Sound
    {
        public String product_name;

        public String id;

        public String name;

        public String description;

        public String detail;

        public String bundle;

        public String cover;

        public String icon;

        public String file;

        /**
         * Any field whose key was missing from the JSON entry arrives here as null.
         */
        public Sound( String ID, String name, String description, String detail, String bundle, String cover, String icon, String file )
        {
            Sounds.Tv( String.format( "Sound() constructor. id=[%s] name=[%s] description=[%s] detail=[%s] bundle=[%s] cover=[%s] icon=[%s] file[%s]",
                ID, name, description, detail, bundle, cover, icon, file ) );
            this.id    = ID;
            this.name   = name;
            this.description = description;
            this.detail = detail;
            this.bundle = bundle;
            this.cover  = cover;
            this.icon   = icon;
            this.file   = file;
        }

        @Override
        public String toString()
        {
            // String conversion shows the display name, or "null" if the entry had no name.
            return name;
        }
    }

    /**
     * Reads our product.json file into our system. 
     **/
    private static void readJsonStream(InputStream in) throws IOException
    {
        // Decodes the asset bytes as UTF-8 before tokenizing.
        JsonReader reader = new JsonReader( new InputStreamReader(in, "UTF-8") );
        try
        {
            readJsonFile(reader);
        }
        catch( Exception e )
        {
            T.v();
            e.printStackTrace();
        }
        finally
        {
            // Runs on success and failure alike, releasing the asset stream.
            reader.close();
        }
    }

    private static void readJsonFile( JsonReader reader ) throws IOException
    {
        findProduct( reader );
    }

    private static void findProduct( JsonReader reader ) throws IOException
    {
        // The root must be a JSON object; anything else throws and is caught in readJsonStream.
        reader.beginObject();

        while( reader.hasNext() )
        {
            String key = reader.nextName();
            T.v( String.format( "key=%s", key ) );

            if( key.equals("name") )
            {
                String name = reader.nextString();
                Tv( String.format( "product_name=%s", name ) );

                // readProduct continues inside the object that findProduct opened, so it reads the
                // keys after "name" and closes that object itself, and findProduct is done. Keys
                // before "name" are skipped here, and if "name" is absent, endObject below closes
                // the object instead.
                readProduct(reader);
                return;
            }
            else
            {
                Td( String.format( "Unused key (%s) found in JSON file!", key ) );
                // skipValue discards a whole nested object or array, so unknown keys of any shape
                // are tolerated.
                reader.skipValue();
            }
        }

        reader.endObject();
    }

    private static void readProduct(JsonReader reader) throws IOException
    {
        while( reader.hasNext() )
        {
            String key = reader.nextName();
            T.v( String.format( "key=%s", key ) );

            // If "sounds" appears more than once, each array is read in turn and appended to the
            // same collections.
            if( key.equals("sounds") )
            {
                T.v( "Found our sounds! Reading sounds..." );
                readSounds(reader);
            }
            else
            {
                Td( String.format( "Unused key (%s) found in JSON file!", key ) );
                reader.skipValue();
            }
        }

        // This closes the root object opened in findProduct, which then returns at once.
        reader.endObject();
    }

    private static void readSounds(JsonReader reader) throws IOException
    {
        // The value of "sounds" must be an array whose elements are objects, one per sound.
        reader.beginArray();
        while( reader.hasNext() )
        {
            readSound( reader );
        }
        reader.endArray();
    }

    private static void readSound(JsonReader reader) throws IOException
    {
        // Each field starts as null and stays null when its key is absent from the entry.
        String id = null;

        String name = null;

        String description = null;

        String detail = null;

        String bundle = null;

        String cover = null;

        String icon = null;

        String file = null;

        reader.beginObject();
        {
            while( reader.hasNext() )
            {
                String key = reader.nextName();

                if( key.equals( "id" ) )
                {
                    // JsonReader.nextString also accepts a numeric value and returns its text, so
                    // a numeric id is read as a string.
                    id = reader.nextString();
                    Tv( String.format( "id=%s", id ) );
                }
                else if( key.equals( "name" ) )
                {
                    name = reader.nextString();
                    Tv( String.format( "name=%s", name ) );
                }
                else if( key.equals( "description") )
                {
                    description = reader.nextString();
                    Tv( String.format( "description=%s", description ) );
                }
                else if( key.equals( "detail") )
                {
                    detail = reader.nextString();
                    Tv( String.format( "detail=%s", detail ) );
                }
                else if( key.equals( "bundle" ) )
                {
                    bundle = reader.nextString();
                    Tv( String.format( "bundle=%s", bundle ) );
                }
                else if( key.equals( "cover" ) )
                {
                    // cover and icon are objects whose "image_uid" member holds the filename. For
                    // example, "cover": {"image_uid": "a.png"} gives cover = "a.png".
                    cover = readFilename( reader, "image_uid");
                    Tv( String.format( "cover=%s", cover ) );
                }
                else if( key.equals( "icon" ) )
                {
                    icon = readFilename( reader, "image_uid" );
                    Tv( String.format( "icon=%s", icon ) );
                }
                else if( key.equals( "sound" ) )
                {
                    // The JSON key "sound" fills the file field, taking its name from the
                    // "file_uid" member.
                    file = readFilename( reader, "file_uid" );
                    Tv( String.format( "file=%s", file ) );
                }
                else
                {
                    Td( String.format( "Unused key (%s) found in JSON file!", key ) );
                    reader.skipValue();
                }
            }
        }

        // If a key appears twice in one entry, the later value has overwritten the earlier one by
        // this point.
        reader.endObject();

        // Built only after the entry's closing brace, so every field found anywhere in the object
        // is included.
        Sound sound = new Sound(id,name,description,detail,bundle,cover,icon,file);
        addItem( sound );
    }

    private static String readFilename( JsonReader reader, String fieldName ) throws IOException
    {
        // Returns null when the object lacks the requested member.
        String filename = null;

        reader.beginObject();
        {
            while( reader.hasNext() )
            {
                String key = reader.nextName();
                // Only the member named by fieldName is kept; if it repeats, the last value wins.
                if( key.equals( fieldName ) )
                {
                    filename = reader.nextString();
                }
                else
                {
                    Td( String.format( "Unused key (%s) found in JSON file!", key ) );
                    reader.skipValue();
                }
            }
        }
        reader.endObject();

        return filename;
    }

    /**
     * Debug logging hook for the JSON parser; currently disabled.
     **/
    static private void Td( String msg )
    {
    }

    /**
     * Verbose logging hook for the JSON parser; currently disabled.
     **/
    static private void Tv( String msg )
    {
    }
}
