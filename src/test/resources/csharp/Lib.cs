namespace Lib
{
    public class Vulnerable
    {
        public Vulnerable(int x)
        {
        }

        public int Run(int a)
        {
            return a;
        }
    }
}
