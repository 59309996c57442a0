namespace App
{
    public class Program
    {
        public void Main()
        {
            var v = new Vulnerable(1);
            v.Run(2);
            Helper();
        }

        void Helper()
        {
        }
    }
}
