package cz.i.rzp.signjrf.util;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;

public class GUIUtil {

    /**
    * Provede relativni vycentrovani potomka podle rodice (potomek je center_parentu)
    * @param aParent okno, vuci kteremu ma byt pozice vycentrovana - pri <code>null</code> se nic neprovede
    * @param aChild centrované okno
    */
    public static void centerOnParent (Container aParent, Container aChild) {
        // aChild must not be null.
        if (aParent == null)
            return;
          
        Point computedParentsLocation = aParent.getLocation();
        Dimension parentsSize = aParent.getSize();
        Dimension childsSize = aChild.getSize();
          
        // Example: a parent at (100, 50) sized 400×300 and a child of 200×100 give (200, 150). A
        // child larger than the parent gets a negative offset, clamped below.
        int posX = computedParentsLocation.x + ( (parentsSize.width - childsSize.width) / 2 );
        int posY = computedParentsLocation.y + ( (parentsSize.height - childsSize.height) / 2 );

        // Ochrana proti zobrazovani mimo viditelny prostor
        if (posX < 0)
            posX=0;
        if (posY < 0)
            posY=0;
          
        aChild.setLocation (posX, posY);
      }//centerOnParent    

       /**
    * Zalomi text na mezerach, HTML znacky nerozlisuje
    * @param aText text
    * @param aPadding vlozit mezi radky
    * @param aNBCharsPerLine pocet znaku, po jejichz prekroceni se zalomi
    */
    public static String wrapString (String aText, String aPadding, int aNBCharsPerLine) {
        String retVal = "";
        int posPrevious = 0;

        // Limit -1 keeps the empty strings from consecutive or trailing spaces, so the spacing
        // survives rejoining.
        String[] textWords = aText.split(" ", -1);
        for (String word : textWords) {
            // posPrevious marks where the current line starts, so only that line's length is
            // compared. Example: "aa bb cc" with limit 5 and "\n" gives "aa bb\ncc".
            if ((retVal.length() - posPrevious) + word.length() > aNBCharsPerLine) {
                retVal += aPadding + word;
                posPrevious = retVal.length() - word.length();
            }
            else
                retVal += (retVal.isEmpty() ? "" : " ") + word;
        }

        return retVal;
    }//wrapString    
    
    public static String wrapString2String (String aText, int aNBCharsPerLine) {
        return wrapString(aText, "\n", aNBCharsPerLine);
    }    
        
    /**
     * Wrapping in HTML with <br> lets Swing labels show the broken lines.
     */
    public static String wrapString2Html (String aText, int aNBCharsPerLine) {
        return "<html>" + wrapString(aText, "<br>", aNBCharsPerLine) + "</html>";
    }
}//GUIUtil
