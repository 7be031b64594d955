/*
 * Checks that the game's image files are present before starting it, and provides static helpers
 * that other code uses for text-file storage, integers and timed pauses. writeLines and readLines
 * form a pair: files written with cryptage set must be read with cryptage set, because each line
 * goes through encodeLine on the way out and decodeLine on the way in. writeInt and readInt store
 * one integer as a single plain line, and readInt falls back to 1. Problems with opening files are
 * shown in dialogs and read errors are printed to the console; none of these helpers throws them.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class Jeux
{
  final static String VERSDATE = "2025";
  final static String COPYRIGHT = "© Maison Modèle, Zurich, Québec, 1998-" + VERSDATE;
  final static String AUTEUR = "Paul Exemple";
  final static String VERSION = "Version 4"; // classe principale
  final static String TITRE = "JEUX DE CONCEPTS";
  final static int PASNIV2 = 60;
  final static int PASNIV3 = 250;
  final static int PASNIV4 = 750;
  final static int PASNIV5 = 1000;
  final static int PASNIV6 = 1500;
  final static String ICONE = "jeux-ico.jpg";

  public static void main(String args[])
  {
  // vérifier si tous les fichiers sont présents
  File fichier1 = new File("acrobate.jpg");
  File fichier2 = new File("archer.jpg");
  File fichier3 = new File("jeuxcarres.jpg");
  File fichier4 = new File("acrobate-lion.jpg");
  // A ConceptGame is created and started only when all four image files exist in the working
  // directory; otherwise main returns and nothing appears.
  if(fichier1.exists() && fichier2.exists() && fichier3.exists() && fichier4.exists())
  {
    ConceptGame jeu = new ConceptGame();
    jeu.start();
  }
  }

  public static void exitApp()
  {
    System.exit(0);
  }

  /**
   * FileWriter replaces any existing content of the file, and each element of lines becomes one
   * text line.
   */
  public static void writeLines(ArrayList lines, File file, boolean cryptage)
  {
    PrintWriter writer = null;
        
    try
    {
      writer = new PrintWriter(new FileWriter(file));
    }
    catch (IOException e)
    {
      String message = "Problème d'écriture sur le disque";
      JOptionPane.showMessageDialog(null, message);
      // If the file cannot be opened, a dialog reports it and nothing is written.
      return;
    }
      
    for (int i=0; i<lines.size(); i++)
    {
      String line;
      if (cryptage)
      {
	line = encodeLine(lines.get(i)+"");
      } // endif
      else
      {
	// Appending "" turns each element into its string form, so a null element is written as the
	// text "null".
	line = lines.get(i)+"";
      } // endelse
      writer.println(line);
    }
        
    writer.close();
  }
        
  public static void writeInt(int n, File file)
  {
  // écrire une valeur entière dans un fichier texte
  ArrayList <String> lignes = new ArrayList <String> ();
  String s = n+"";
  lignes.add(s);
  writeLines(lignes, file, false);
  }

  public static ArrayList readLines(File file, boolean cryptage)
  {
    String ligne;
    BufferedReader reader;
    ArrayList <String> lignes = new ArrayList <String> (); 
        
    // A missing file is not an error here: the caller gets an empty list and no dialog.
    if (!file.exists()) return lignes;       
        
    try
    {
      reader = new BufferedReader(new FileReader(file));
    }
    catch (FileNotFoundException e)
    {
      String message = "Fichier manquant ou non accessible";
      JOptionPane.showMessageDialog(null, message);
      return lignes;
    }
        
    do
    {
      try
      {
        ligne = reader.readLine();
      }
      catch(IOException e)
      {
        System.out.println("Erreur de lecture");
        break;
      }

      if (ligne != null)
      {
        if (cryptage) ligne = decodeLine(ligne);

        // decodeLine returns "XxXxX" when a field between dashes is not an integer, so reading
        // stops without keeping that line.
        if (ligne.equals("XxXxX"))
        {
          break;
        }
        lignes.add(ligne);
        // decodeLine returns this marker for a line not ending in '-'; unlike "XxXxX" it is kept
        // in the list, and then reading stops.
        if (ligne.equals("\ufffd\ufffd\ufffd\ufffd\ufffd")) 
        {
          break;
        }
      }
    } while (ligne != null);
        
    try
    {
      reader.close();
      return lignes;
    }
    catch(IOException e)
    {
      System.out.println("Erreur de lecture");
    }
    return lignes;
  }

  public static int readInt(File fichier)
  {
    // lecture d'une valeur entière dans un fichier
    ArrayList <String> lignes = Jeux.readLines(fichier, false);
    // A missing or empty file gives 1. A first line with surrounding spaces, such as " 5", is not
    // trimmed and also gives 1.
    if (lignes.isEmpty())
    {
      return 1;
    }
    try
    {
      return Integer.parseInt(lignes.get(0));
    }
    catch (NumberFormatException e)
    {	
      return 1;
    }
  }

  /**
   * Each character becomes its code times 7 plus 12, followed by '-': "A" (65) gives "467-", and
   * "AB" gives "467-474-". An empty line gives "".
   */
  static String encodeLine (String ligne)
  {
    String resultat = "";

    for (int i=0; i<ligne.length(); i++)
    {
      resultat += (ligne.charAt(i)*7 + 12) + "-";
    }
    return resultat;
  }

  static String decodeLine (String ligne)
  {
    String temp = "";
    String resultat = "";
    int codeAscii;
    char c;

    if (ligne.length()<1) return "";
    if (ligne.charAt(ligne.length()-1)!='-') return "\ufffd\ufffd\ufffd\ufffd\ufffd";
            
    for (int i=0; i<ligne.length(); i++)
    {
      c = ligne.charAt(i);
      // A dash with no digits collected before it is added to temp instead of ending a field, so
      // it becomes part of the next number.
      if (c == '-' && !temp.equals(""))
      {
	try
	{
	  codeAscii = Integer.parseInt(temp);
	}
	catch (NumberFormatException e)
	{	
	  return "XxXxX"; // empêche la lecture de la ligne
	}	
	// Integer division reverses encodeLine: 467 gives (467-12)/7 = 65, which is 'A'. Values that
	// encodeLine could not produce round toward zero, so 470 also gives 65.
	c = (char) ((codeAscii-12) / 7);
	resultat += c;
	temp = "";
      }
      else temp += c;
    }
    return resultat;
  }

  /**
   * Sleeps for delai milliseconds; an interruption ends the wait early and the exception is
   * discarded.
   */
  public static void pause(long delai)
  {
    try
    {
      Thread.sleep(delai);
    }
    catch (InterruptedException e){}
  }

}
