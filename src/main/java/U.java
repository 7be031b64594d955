class U
{
    public static int integ(String text)
   // Retourner un string converti en int
    {
        int n;

        try
        {
            // Surrounding spaces are accepted; any non-numeric text gives 0.
            n = Integer.parseInt(text.trim());
        }   
        catch (NumberFormatException e)
        {
            n = 0;
        }
        return n;
    }   
}
