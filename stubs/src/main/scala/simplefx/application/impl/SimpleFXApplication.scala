// Stand-in for the simplefx library's SimpleFXApplication, written from the project's callers.
package simplefx.application.impl

import javafx.application.Application

trait SimpleFXApplication { this: Application => }
