/*
 * Holds an entry's title, answer, level and score; number and color stay 0 and null until callers
 * assign them directly.
 */
import java.awt.Color;

class These
{
    public String title;
    public String answer;
    public int level;
    public int score;
    public int number;
    public Color color;
        
    public These(String title, String answer, int level, int score)
    {
        this.title = title;
        this.answer = answer;
        this.level = level;
        this.score = score;
    }   
}
