package cz.i.rzp.signjrf.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 *    This class can be used directly or as the basis for other FileFilter classes.
 */
public class ExtensionFileFilter extends FileFilter
{
    String description;
    String[] extensions;

    /**
     *  Parameters:
     *    description - Text popisující filter
     *    extension - Text suffixu tohoto filtru
     */
    public ExtensionFileFilter(String description, String extension)
    {
        this(description, new String[] { extension});
    }

    /**
     *  Parameters:
     *    description - Text popisjící filter
     *    extensions - Pole Stringů, obsahující přípony. Bere je jako 'case insensitive' sufixy
     */
    public ExtensionFileFilter(String description, String[] extensions)
    {
        // Without a description, the first extension is shown instead.
        if (description == null) 
            this.description = extensions[0];
        else
            this.description = description;
        // Cloned before lowercasing, so the caller's array is left unchanged.
        this.extensions = extensions.clone();
        toLower(this.extensions);
    }

    private void toLower(String array[])
    {
        for (int i=0, n=array.length; i<n; i++)
        {
            array[i] = array[i].toLowerCase();
        }
    }

    /**
     *  Vrátí description tohoto filtru.
     */
    @Override 
    public String getDescription()
    {
        return description;
    }
  
    /**
    *    Posoudí jestli zadaný soubor-pád souhlasi s filtrem
     * @param absolutePathParam Soubor-pád
    */
    @Override
    public boolean accept(File absolutePathParam)
    {
        // Directories always pass, so the chooser can still navigate into them.
        if (absolutePathParam.isDirectory()) {
            return true;
        }

        // Example: extension "pdf" accepts "C:\doc.PDF", since the lowered path ends in "pdf"
        // preceded by '.', but rejects "C:\mypdf". Extensions are therefore given without the dot.
        String path = absolutePathParam.getAbsolutePath().toLowerCase();
        for (int i = 0, n = extensions.length; i < n; i++) {
            String extension = extensions[i];
            // pripona musi byt oddelena teckou
            if ((path.endsWith(extension) && (path.charAt(path.length() - extension.length() - 1)) == '.'))
            {
                return true;
            }
        }
        return false;
    }
}
