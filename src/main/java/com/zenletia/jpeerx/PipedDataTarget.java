package com.zenletia.jpeerx;

/**
 * If there is a need to convert an output stream to input stream in the
 * producer-consumer pattern, the instances of this class can be used. <BR>
 * Here an example.
 * 
 */
public class PipedDataTarget extends DataTarget
{
	PipedDataSource pipe;
	public PipedDataTarget (PipedDataSource pipe)
	{
		this.pipe = pipe;
	}
	public void close()
	{
		pipe.close();
		super.close();
	}
	public void write(int ch)
	{
		pipe.addChar(ch);
	}
	public static void main(String[] args)
	{
		PipedDataSource pipeSource = new PipedDataSource();
		PipedDataTarget pipeTarget = new PipedDataTarget(pipeSource);
		BufferedDataSource source = new BufferedDataSource(pipeSource);
		BufferedDataTarget target = new BufferedDataTarget(pipeTarget);
		target.write("Karel\n");
		target.write("Dvorak\n");
		target.write("Saarland");
		target.close();
		String line;
		while ((line = source.getLine()) != null)
		{
			System.out.println(line);
		}
	}
}
